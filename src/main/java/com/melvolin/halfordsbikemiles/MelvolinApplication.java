/*
 * Keeps a Twitter4J request token on the application object, so it lasts across activities between
 * the set and get calls.
 */
package com.melvolin.halfordsbikemiles;

import android.app.Application;

import twitter4j.auth.RequestToken;

public class MelvolinApplication extends Application
{
    private RequestToken requestToken;

    public RequestToken getRequestToken()
    {
        return requestToken;
    }

    public void setRequestToken( RequestToken requestToken )
    {
        this.requestToken = requestToken;
    }
}
