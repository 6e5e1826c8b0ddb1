package com.drateria.sdk.client.business;

import com.drateria.sdk.client.IDrateRiaTransport;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.model.DrateRiaClientSession;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;
import com.drateria.sdk.client.handlers.DrateRiaHandler;
import com.drateria.sdk.client.listeners.IDrateRiaStatusListener;
import com.drateria.sdk.log.Timber;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

/**
 * One call to the server: signs the request, lets the handler fill it in, sends it on the
 * transport, reads the answer as the request's response type and hands it to the handler.
 *
 * <p>A call that needs the device certificate waits while the connection is being recovered.
 * When the client is locked it asks the client once to recover the connection and is then run
 * again; the job that the client runs during recovery (inRecovery) does not wait.</p>
 */
public class RequestJob<T extends DrateRiaRequest<R>, R extends DrateRiaResponse<T>> implements Runnable {

    private final DrateRiaClient mClient;
    private final IDrateRiaTransport mTransport;
    private final DrateRiaClientSession mSession;
    private final T mRequest;
    private final DrateRiaHandler<T, R> mHandler;
    private final boolean mInRecovery;
    /**
     * Set only once. When the job runs again after recovery, it sends its request even if the
     * client still reports locked.
     */
    private boolean mRecoveryAsked;

    /**
     * The status listener is reached through the client, which asks it to recover.
     */
    public RequestJob(DrateRiaClient client, IDrateRiaTransport transport, DrateRiaClientSession session,
                      T request, DrateRiaHandler<T, R> handler, IDrateRiaStatusListener statusListener,
                      boolean inRecovery) {
        mClient = client;
        mTransport = transport;
        mSession = session;
        mRequest = request;
        mHandler = handler;
        mInRecovery = inRecovery;
    }

    public T getRequest() {
        return mRequest;
    }

    @Override
    public void run() {
        // Calls that need no authentication, and the recovery job itself, never take the lock.
        boolean waits = mRequest.requiresAuthentication() && !mInRecovery;
        Lock recoveryLock = mClient.getConnectionRecoveryLock();
        if (waits) {
            // Held until the handler is done. finally releases it on every path, including the
            // early returns.
            recoveryLock.lock();
        }
        try {
            if (waits && mClient.isLocked() && !mRecoveryAsked) {
                mRecoveryAsked = true;
                // The job goes to the client instead of sending now. The lock is released before
                // this run ends.
                mClient.tryRecoverConnection(this);
                return;
            }
            R response;
            try {
                // Signing comes first, then prepare, and only then is the payload built, so
                // prepare's changes reach the server.
                mSession.sign(mRequest);
                mHandler.prepare(mClient, mRequest);
                String body = mTransport.send(mRequest, mRequest.getPayload(mClient.getGson()));
                response = mClient.getGson().fromJson(body, mRequest.getResponseType());
                // Gson returns null for an empty body. Turning that into a failure keeps a null
                // response from ever reaching the handler.
                if (response == null) {
                    throw new IOException("Empty answer to " + mRequest.getApiPath());
                }
            } catch (Exception e) {
                // Any exception from signing, preparing, sending or parsing becomes a failure.
                // handleResponse runs outside this catch.
                Timber.w(e, "Request %s failed", mRequest.getApiPath());
                mHandler.handleFailure(mRequest, e);
                return;
            }
            // Attached before the handler sees the answer, because handleResponse reads the
            // request back when reporting a failure.
            response.setRequest(mRequest);
            mHandler.handleResponse(mClient, response);
        } finally {
            if (waits) {
                recoveryLock.unlock();
            }
        }
    }
}
