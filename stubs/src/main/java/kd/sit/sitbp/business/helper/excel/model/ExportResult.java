// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

/** The messages an export collects (cell values it could not write, failed batches), and a row count. */
public class ExportResult {

    private int count;
    private final List<String> messages = new ArrayList<>();

    /** @param count the number of rows counted at the start */
    public ExportResult(int count) {
        this.count = count;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized void addMessage(String message) {
        if (message != null) {
            messages.add(message);
        }
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    /** The messages joined by line breaks, cut to at most maxLength characters. */
    public synchronized String generateMessage(int maxLength) {
        String text = String.join("\n", messages);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
