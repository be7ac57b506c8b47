/*
 * Describes a geolocation result by its IP; the nested record carries only the IP.
 */
package cn.alledor.support.trace.model;

public interface IpGeolocation {

    default String ip() {
        return getIp();
    }

    default String getIp() {
        return ip();
    }

    record UnreachableGeolocation(String ip) implements IpGeolocation {

    }
}
