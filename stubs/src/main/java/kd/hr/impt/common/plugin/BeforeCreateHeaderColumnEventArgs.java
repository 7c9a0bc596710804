// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.common.dto.AbstractEventArgs;

/** Raised before the import template's header is written; plug-ins may add columns. */
public class BeforeCreateHeaderColumnEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private List<ExportHeaderWriterFormat> headerWriterFormats = new ArrayList<>();

    public BeforeCreateHeaderColumnEventArgs(String pageId, String extParams,
            List<ExportHeaderWriterFormat> headerWriterFormats) {
        super(pageId, extParams);
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }
}
