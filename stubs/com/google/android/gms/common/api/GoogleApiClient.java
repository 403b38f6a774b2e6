/*
 * Stand-in for Google Play services, a sign-in service that is not rebuilt: connecting always
 * succeeds, and onConnected is reported on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<Object> mApisAndScopes = new ArrayList<Object>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped: Play services calls onConnectionFailed when connecting fails,
         * but this stub never reports a failure.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            mApisAndScopes.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mApisAndScopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks, mApisAndScopes);
        }
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Object> mApisAndScopes;
    private boolean mConnected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<Object> apisAndScopes) {
        mCallbacks = callbacks;
        mApisAndScopes = apisAndScopes;
    }

    public void connect() {
        if (mConnected) return;
        Log.d("GoogleApiClient", "connect " + mApisAndScopes);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
