/*
 * Immutable location record for one client address, usable wherever an IpGeolocation is expected.
 * All fields are boxed, so values missing from a lookup stay null instead of defaulting to zero or
 * false.
 */
package cn.alledor.support.trace.domain;

import cn.alledor.support.trace.model.IpApiGeolocation;
import cn.alledor.support.trace.model.IpGeolocation;

/**
 * {@code Geolocation}封装一个远程连接的地理位置信息。
 */
public record Geolocation(
    String ip,
    String reverse,
    String as,
    String asName,
    String continent,
    String continentCode,
    String country,
    String countryCode,
    String region,
    String regionName,
    String city,
    String district,
    Double lat,
    Double lon,
    String timezone,
    Long offset,
    String currency,
    String isp,
    String org,
    Boolean proxy,
    Boolean mobile,
    Boolean hosting) implements IpGeolocation {

    /**
     * Copies a lookup response field by field without checks; two names differ from the source:
     * query() becomes ip and asname() becomes asName.
     */
    public Geolocation(IpApiGeolocation ipApiGeolocation) {
        this(
            ipApiGeolocation.query(),
            ipApiGeolocation.reverse(),
            ipApiGeolocation.as(),
            ipApiGeolocation.asname(),
            ipApiGeolocation.continent(),
            ipApiGeolocation.continentCode(),
            ipApiGeolocation.country(),
            ipApiGeolocation.countryCode(),
            ipApiGeolocation.region(),
            ipApiGeolocation.regionName(),
            ipApiGeolocation.city(),
            ipApiGeolocation.district(),
            ipApiGeolocation.lat(),
            ipApiGeolocation.lon(),
            ipApiGeolocation.timezone(),
            ipApiGeolocation.offset(),
            ipApiGeolocation.currency(),
            ipApiGeolocation.isp(),
            ipApiGeolocation.org(),
            ipApiGeolocation.proxy(),
            ipApiGeolocation.mobile(),
            ipApiGeolocation.hosting()
        );
    }
}
