/*
 * Receives the parsed token from getToken, or the request's failure.
 */
package com.sytenix.oslib.listener;

import com.sytenix.oslib.model.bean.TokenInfo;

public interface GetTokenListener {
    void onSuccess(TokenInfo info);

    void onError(Exception e);
}
