package com.pridedor.connector.core.api;

import com.pridedor.connector.core.model.dto.EntityDTOBase;

import java.util.Iterator;
import java.util.List;

/** Walks a list of containers and pages the items of each in turn, passing over the empty ones. */
public abstract class ContainerPager<T extends EntityDTOBase, C> extends BasePager<T> {

    private final Iterator<C> containers;

    protected ContainerPager(final int pageSize, final List<C> containers) {
        super(pageSize);
        this.containers = containers.iterator();
    }

    protected abstract void prepareContainer(C container);

    @Override
    public boolean hasNextPage() {
        while (!super.hasNextPage() && containers.hasNext()) {
            prepareContainer(containers.next());
            offset = 0;
        }
        return super.hasNextPage();
    }
}
