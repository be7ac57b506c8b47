/*
 * Contract for pulling traceable data out of a servlet exchange: request and response payloads,
 * client location and a session payload.
 */
package cn.alledor.support.trace.facade;

import cn.alledor.support.trace.model.IpGeolocation;
import cn.alledor.support.trace.session.SessionPayload;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Serializable;

import org.apache.tomcat.util.http.fileupload.FileUpload;

public interface FacadeScratch {
    /**
     * Shared constant; the default implementation uses it only to parse a file name from a
     * Content-Disposition header.
     */
    FileUpload fu = new FileUpload();
    /**
     * Marker returned when no payload could be read.
     */
    String uncachedPayload = "<N/A>";

    Serializable payload(HttpServletRequest request);
    Serializable payload(HttpServletResponse response);

    IpGeolocation geolocation(HttpServletRequest request);

    SessionPayload sessionPayload(HttpServletRequest request);
}
