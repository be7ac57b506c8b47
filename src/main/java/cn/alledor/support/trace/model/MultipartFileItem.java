/*
 * Serializable record of an uploaded file's name, content type and size.
 */
package cn.alledor.support.trace.model;

import java.io.Serializable;

public record MultipartFileItem(String filename, String contentType, Long size) implements Serializable {
}
