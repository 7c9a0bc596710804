// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hies.business.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One header block of an import template sheet: the field keys in column order, each field's
 * display properties (DisplayName, InputType, MustInput, ...), the first column, and the blocks
 * that follow it to the right.
 */
public class ExportHeaderWriterFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private int startColNumber;
    private List<String> fields = new ArrayList<>();
    private Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private List<ExportHeaderWriterFormat> next = new ArrayList<>();

    public ExportHeaderWriterFormat() {
    }

    public ExportHeaderWriterFormat(String entityNumber, int startColNumber) {
        this.entityNumber = entityNumber;
        this.startColNumber = startColNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Map<String, Object>> properties) {
        this.properties = properties;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public void setNext(List<ExportHeaderWriterFormat> next) {
        this.next = next;
    }
}
