/*
 * Holds a name, a message, a list of string items, an optional tag and extra, and an enabled flag,
 * and moves them through Java Externalizable in one fixed order. Each setter records that its
 * field was assigned. writeExternal writes tag and extra only behind a boolean marker set from
 * those flags, and readExternal reads the same layout back through the setters. The two methods
 * must therefore change together, or a stream written by one will be misread by the other.
 */
package app.assets;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class ExternalMessage implements Externalizable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private boolean nameSet;
    private String message = "";
    private boolean messageSet;
    /**
     * Raw list whose elements are cast to String in getItem and writeExternal, so a non-String
     * element would throw ClassCastException there.
     */
    private List items = new ArrayList();
    private String tag = "";
    /**
     * Decides whether writeExternal emits the tag at all; an unset tag is read back as the default
     * "".
     */
    private boolean tagSet;
    private boolean enabled = false;
    private boolean enabledSet;
    private String extra = "";
    private boolean extraSet;

    public String getExtra() {
        return extra;
    }

    public String getMessage() {
        return message;
    }

    public String getItem(int index) {
        return (String) items.get(index);
    }

    public String getTag() {
        return tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isExtraSet() {
        return extraSet;
    }

    public int getItemCount() {
        return items.size();
    }

    public ExternalMessage setExtra(String extra) {
        this.extraSet = true;
        this.extra = extra;
        return this;
    }

    public ExternalMessage setMessage(String message) {
        this.messageSet = true;
        this.message = message;
        return this;
    }


    public ExternalMessage setTag(String tag) {
        this.tagSet = true;
        this.tag = tag;
        return this;
    }

    public ExternalMessage setEnabled(boolean enabled) {
        this.enabledSet = true;
        this.enabled = enabled;
        return this;
    }

    public ExternalMessage setName(String name) {
        this.nameSet = true;
        this.name = name;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        this.setName(in.readUTF());
        this.setMessage(in.readUTF());
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Items are appended to whatever the list already holds, so reading into a used
            // instance accumulates entries; a negative count reads none.
            items.add(in.readUTF());
        }
        // Matches the marker written by writeExternal: true means one UTF string follows, false
        // means the field is absent from the stream.
        boolean tagSet = in.readBoolean();
        if (tagSet) {
            this.setTag(in.readUTF());
        }
        boolean extraSet = in.readBoolean();
        if (extraSet) {
            this.setExtra(in.readUTF());
        }
        // enabled is always written and has no marker, so after reading it counts as set even if
        // the writer never called setEnabled.
        this.setEnabled(in.readBoolean());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout: name, message, item count, each item, tag marker then tag if set, extra
        // marker then extra if set, enabled. For two items and only a tag this gives UTF, UTF, int
        // 2, UTF, UTF, true, UTF, false, boolean.
        out.writeUTF(name);
        out.writeUTF(message);
        int size = getItemCount();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            out.writeUTF((String) items.get(i));
        }
        out.writeBoolean(this.tagSet);
        if (tagSet) {
            out.writeUTF(tag);
        }
        out.writeBoolean(this.extraSet);
        if (extraSet) {
            out.writeUTF(extra);
        }
        out.writeBoolean(enabled);
    }
}
