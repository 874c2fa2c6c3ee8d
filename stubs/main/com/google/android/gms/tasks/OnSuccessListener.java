// Stand-in for Google Play services' tasks API (the Play services app is absent here): only the members the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
