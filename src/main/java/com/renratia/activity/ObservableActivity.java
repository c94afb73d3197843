package com.renratia.activity;

/**
 * An activity that hands its results to an ActivityObserver.
 */
public interface ObservableActivity
{
    public void setActivityObserver(ActivityObserver observer);
}
