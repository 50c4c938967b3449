/*
 * Holds the list of storage tier configurations in order, starting empty.
 */
package nl.miderel.bimworks.storage.conf;

import java.util.ArrayList;
import java.util.List;

public class StorageConfiguration {

    /**
     * The getter returns this same list, so changes made through it or through
     * addStorageTierConfiguration change the configuration. Setting null makes a later add throw
     * NullPointerException.
     */
    private List<StorageTierConfiguration> storageTierConfigurations = new ArrayList<>();

    public List<StorageTierConfiguration> getStorageTierConfigurations() {
        return storageTierConfigurations;
    }

    public void setStorageTierConfigurations(List<StorageTierConfiguration> storageTierConfigurations) {
        this.storageTierConfigurations = storageTierConfigurations;
    }

    public void addStorageTierConfiguration(StorageTierConfiguration storageTierConfiguration) {
        this.storageTierConfigurations.add(storageTierConfiguration);
    }

}
