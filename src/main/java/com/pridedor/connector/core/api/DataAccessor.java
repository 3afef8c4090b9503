package com.pridedor.connector.core.api;

import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.core.model.Settings;
import com.pridedor.connector.core.model.Source;
import com.pridedor.connector.core.model.dto.EntityDTOBase;

import java.util.List;

/** What a connector reads from its application: settings, source and data collections. */
public interface DataAccessor {

    void updateConfig();

    Source getSource();

    Settings getAppSettings();

    void saveAppSettings(Settings settings);

    /** The names of the data collections, in the order a backfill sends them. */
    List<String> getDataCollectionsOrder();

    DataPager<? extends EntityDTOBase> getDataCollection(String dataCollectionName, Feeder feeder);
}
