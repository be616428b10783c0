/*
 * Stand-in for com.google.android.gms.tasks.Task of Google Play services (play-services-tasks
 * 17.0.0; the Google Sign-In behind it needs Google Play services, not here). Only
 * getResult(Class), the member the app calls; the stand-in GoogleSignIn returns completed tasks.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** The result, or the failure if it is an exceptionType (any other failure is wrapped). */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
