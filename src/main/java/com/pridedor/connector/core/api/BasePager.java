/*
 * Subclasses supply the total through getSize() and build each page with preparePage over the
 * half-open range [offset, toIndex). nextPage then moves the shared offset to toIndex, and
 * hasNextPage reads that offset, so a subclass can restart paging by resetting it.
 */
package com.pridedor.connector.core.api;

import com.pridedor.connector.core.model.dto.EntityDTOBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Pages a list of items: pages of at most pageSize items until getSize() items are done. */
public abstract class BasePager<T extends EntityDTOBase> implements DataPager<T> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BasePager.class);

    private final int pageSize;
    protected int offset = 0;

    protected BasePager(final int pageSize) {
        this.pageSize = pageSize;
    }

    protected abstract List<T> preparePage(int offset, int toIndex);

    protected abstract int getSize();

    @Override
    public boolean hasNextPage() {
        return offset < getSize();
    }

    @Override
    public List<T> nextPage() {
        // The end is clipped to the size, so the last page may be short: with pageSize 10 and size
        // 25 the ranges are 0–10, 10–20 and 20–25.
        final int toIndex = Math.min(offset + pageSize, getSize());
        final List<T> page = preparePage(offset, toIndex);
        offset = toIndex;
        return page;
    }
}
