/*
 * Models a registered client as a package name, receiver class, type and a map of string tags, and
 * moves it between processes through Parcel and between streams through Java serialization. The
 * private Parcel constructor reads fields in exactly the order writeToParcel writes them, so both
 * must change together. Typed tag accessors parse the string tags on demand and fall back to a
 * caller default. getKey builds a ClientKey from type and packageName once and caches it in the
 * key field.
 */
package com.draradex.locationengine.apklib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Client implements Parcelable, Serializable {
    private static final long serialVersionUID = 2316371516137293975L;
    
    String packageName;
    String receiverClass;
    String type;
    Map<String, String> tags;
    
    /**
     * Filled lazily by getKey and never cleared, so calling setType or setPackageName after the
     * first getKey call does not change the returned key. It is not written to the Parcel, so a
     * parcelled copy rebuilds it on demand.
     */
    ClientKey key;

    public Client() {
        
    }

    /**
     * Each field is guarded by a presence flag. For tags, a 1 creates the map, and then pairs are
     * read for as long as the next int is 1. A map whose values were all blank comes back as an
     * empty map rather than null.
     */
    private Client(Parcel in) {
        if (in.readInt() == 1)
            packageName = in.readString();
        
        if (in.readInt() == 1)
            receiverClass = in.readString();
        
        if (in.readInt() == 1)
            type = in.readString();
        
        if (in.readInt() == 1) {
            tags = new HashMap<String, String>();
            
            while (in.readInt() == 1) {
                String key = in.readString();
                String value = in.readString();
                tags.put(key, value);
            }            
        }
    }

    @Override
    public boolean equals(Object object) {
        // Comparison goes through toString, which includes packageName, receiverClass and tags but
        // not type or key. Two clients that differ only in type therefore compare equal and share
        // a hashCode.
        if (object instanceof Client) {
            Client client = (Client) object;
            return toString().equals(client.toString());
        }
        else
            return false;
    }

    /**
     * Returns defaultValue when the tag is absent, blank or not a number. Double.parseDouble
     * ignores surrounding whitespace, so " 2.5 " yields 2.5.
     */
    public double getDoubleTag(String name, double defaultValue) {
        double doubleValue = defaultValue;

        String s = getTag(name);

        if (s != null && s.trim().length() > 0) {
            try {
                doubleValue = Double.parseDouble(s);
            } catch (NumberFormatException e) {

            }
        }

        return doubleValue;
    }

    /**
     * Integer.parseInt rejects surrounding whitespace. " 7" passes the blank check, throws, and
     * yields defaultValue, while "7" yields 7.
     */
    public int getIntTag(String name, int defaultValue) {
        int intValue = defaultValue;

        String s = getTag(name);

        if (s != null && s.trim().length() > 0) {
            try {
                intValue = Integer.parseInt(s);
            } catch (NumberFormatException e) {

            }
        }

        return intValue;
    }

    /**
     * Throws NullPointerException naming the field when type is null or packageName is null or
     * blank; a blank type is accepted.
     */
    public ClientKey getKey() {
        if (key == null) {
            if (type == null)
                throw new NullPointerException("type");
            
            if (packageName == null || packageName.trim().length() == 0)
                throw new NullPointerException("packageName");

            key = new ClientKey(type, packageName);
        }
        
        return key;
    }

    public String getTag(String name) {
        if (tags != null)
            return tags.get(name);

        return null;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public void putTag(String name, String value) {
        if (tags == null)
            tags = new HashMap<String, String>();

        tags.put(name, value);
    }

    /**
     * The entry is removed before parsing, so it is gone even when the value cannot be parsed and
     * defaultValue is returned.
     */
    public double removeDoubleTag(String name, double defaultValue) {
        double doubleValue = defaultValue;

        String s = removeTag(name);

        if (s != null && s.trim().length() > 0) {
            try {
                doubleValue = Double.parseDouble(s);
            } catch (NumberFormatException e) {

            }
        }

        return doubleValue;
    }

    public int removeIntTag(String name, int defaultValue) {
        int intValue = defaultValue;

        String s = removeTag(name);

        if (s != null && s.trim().length() > 0) {
            try {
                intValue = Integer.parseInt(s);
            } catch (NumberFormatException e) {

            }
        }

        return intValue;
    }

    public String removeTag(String name) {
        if (tags != null)
            return tags.remove(name);

        return null;
    }

    @Override
    public String toString() {
        return "Client{" + "packageName='" + packageName + '\'' + ", receiverClass='" + receiverClass + '\'' + ", tags=" + tags
                + '}';
    }

    /**
     * Each field is preceded by 1 when present or 0 when null. Tag entries with a null or blank
     * value are not written; each written entry is preceded by 1, and a 0 ends them.
     */
    public void writeToParcel(Parcel dest, int flags) {
        if (packageName != null) {
            dest.writeInt(1);
            dest.writeString(packageName);
        } else
            dest.writeInt(0);

        if (receiverClass != null) {
            dest.writeInt(1);
            dest.writeString(receiverClass);
        } else
            dest.writeInt(0);

        if (type != null) {
            dest.writeInt(1);
            dest.writeString(type);
        } else
            dest.writeInt(0);

        if (tags != null) {
            dest.writeInt(1);
            for (String key : tags.keySet()) {
                String value = tags.get(key);
                // Entries with null or blank values are skipped, so such tags do not survive a
                // Parcel round trip.
                if (value != null && value.trim().length() > 0) {
                    dest.writeInt(1);
                    dest.writeString(key);
                    dest.writeString(value);
                }
            }
            dest.writeInt(0);
        } else
            dest.writeInt(0);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getReceiverClass() {
        return receiverClass;
    }

    public void setReceiverClass(String receiverClass) {
        this.receiverClass = receiverClass;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the private
     * constructor.
     */
    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        public Client[] newArray(int size) {
            return new Client[size];
        }
    };
}
