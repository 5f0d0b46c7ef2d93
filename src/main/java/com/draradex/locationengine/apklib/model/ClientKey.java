/*
 * Pairs a client type with a package name as an immutable key, as built by Client.getKey. Equality
 * and hashCode compare the toString text, so two keys are equal exactly when both fields render
 * the same, including null fields that both render as "null".
 */
package com.draradex.locationengine.apklib.model;

import java.io.Serializable;

public class ClientKey implements Serializable {
    private static final long serialVersionUID = 7965436785924589335L;
    
    final String type;
    final String packageName;
    
    public ClientKey(String type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }
    
    @Override
    public boolean equals(Object object) {
        if (object instanceof ClientKey) {
            ClientKey clientKey = (ClientKey) object;
            return toString().equals(clientKey.toString());
        }
        else
            return false;
    }
    
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
    
    @Override
    public String toString() {
        return "ClientKey{" +
                "type=" + type +
                ", packageName='" + packageName + '\'' +
                '}';
    }
    
    public String getType() {
        return type;
    }
    
    public String getPackageName() {
        return packageName;
    }
}
