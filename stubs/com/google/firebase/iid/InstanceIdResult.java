// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid): only the member MainActivity calls.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
