/*
 * Holds phone-number metadata lookups: a loader built from the given a0_2 source, and two
 * thread-safe maps that cache PhoneMetadata by region string and by integer country code.
 */
package app.phone.metadata;

import androidx.appcompat.app.a0_2;

import java.util.concurrent.ConcurrentHashMap;

public final class PhoneMetadataCache {
    public final String metadataPath = "/io/michaelrocks/libphonenumber/android/data/PhoneNumberMetadataProto";
    public final MetadataLoader loader;
    public final ConcurrentHashMap<String, PhoneMetadata> regionToMetadata = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, PhoneMetadata> countryCodeToMetadata = new ConcurrentHashMap<>();

    public PhoneMetadataCache(a0_2 assetSource) {
        loader = new MetadataLoader(assetSource);
    }

}
