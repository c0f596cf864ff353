/*
 * Contract through which the background tasks hand back their result, once, as a plain Object.
 */
package com.sydalio.android;

/**
 * Receives the result of a background task: a List of screen tags, or a Boolean upload outcome.
 */
interface Callback
{
    void onResult(Object result);
}
