// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.dynamic;

/**
 * The description of a fixed column of a run-time grid, made by one of the builders: a text
 * column or a basedata column (the entity it references, the property it shows, whether its
 * value opens the referenced record).
 */
public class DynamicEntry {

    /** The kind of column. */
    public enum Kind { TEXT, BASEDATA }

    private final Kind kind;
    private String key;
    private String name;
    private String lock;
    private int maxLength;
    private String baseEntityId;
    private String displayProp;
    private boolean viewDetail;

    DynamicEntry(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getLock() {
        return lock;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public boolean isViewDetail() {
        return viewDetail;
    }

    /** Builds a text column. */
    public static final class TextFieldBuilder {
        private final DynamicEntry entry = new DynamicEntry(Kind.TEXT);

        private TextFieldBuilder() {
        }

        public static TextFieldBuilder createInstance() {
            return new TextFieldBuilder();
        }

        public TextFieldBuilder setKey(String key) {
            entry.key = key;
            return this;
        }

        public TextFieldBuilder setName(String name) {
            entry.name = name;
            return this;
        }

        public TextFieldBuilder setLock(String lock) {
            entry.lock = lock;
            return this;
        }

        public TextFieldBuilder setMaxLength(int maxLength) {
            entry.maxLength = maxLength;
            return this;
        }

        public DynamicEntry build() {
            return entry;
        }
    }

    /** Builds a basedata column. */
    public static final class BaseDataBuilder {
        private final DynamicEntry entry = new DynamicEntry(Kind.BASEDATA);

        private BaseDataBuilder() {
        }

        public static BaseDataBuilder createInstance() {
            return new BaseDataBuilder();
        }

        public BaseDataBuilder setKey(String key) {
            entry.key = key;
            return this;
        }

        public BaseDataBuilder setName(String name) {
            entry.name = name;
            return this;
        }

        public BaseDataBuilder setLock(String lock) {
            entry.lock = lock;
            return this;
        }

        public BaseDataBuilder setBaseEntityId(String baseEntityId) {
            entry.baseEntityId = baseEntityId;
            return this;
        }

        public BaseDataBuilder setDisplayProp(String displayProp) {
            entry.displayProp = displayProp;
            return this;
        }

        public BaseDataBuilder setViewDetail(boolean viewDetail) {
            entry.viewDetail = viewDetail;
            return this;
        }

        public DynamicEntry build() {
            return entry;
        }
    }
}
