package com.pridedor.connector.core.api;

import com.pridedor.connector.core.model.dto.EntityDTOBase;

import java.util.List;

/** Hands out the entities of one data collection a page at a time. */
public interface DataPager<T extends EntityDTOBase> {

    boolean hasNextPage();

    List<T> nextPage();
}
