package cn.alledor.support.trace.model;

/**
 * The ip-api.com JSON reply; the components are named as its fields so Jackson maps them.
 */
public record IpApiGeolocation(
    String status,
    String query,
    String reverse,
    String as,
    String asname,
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
    Boolean hosting) {
}
