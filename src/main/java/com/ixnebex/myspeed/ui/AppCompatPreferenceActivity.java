/*
 * Gives a PreferenceActivity AppCompat features such as the support action bar by routing content,
 * menu, title and lifecycle calls through one AppCompatDelegate. The delegate is created lazily on
 * first use and then shared by every override, so content set through setContentView lands inside
 * the delegate's decor.
 */
package com.ixnebex.myspeed.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity

{



    /**
     * Creates the delegate on the first call with no callback, and returns the same one
     * afterwards.
     */
    private AppCompatDelegate ensureDelegate()

    {

        if (delegate==null)

        delegate=AppCompatDelegate.create(this,null);

        return delegate;

    }



    private AppCompatDelegate delegate;



    @Override

    public void addContentView(View view,ViewGroup.LayoutParams params)

    {

        ensureDelegate().addContentView(view,params);

    }



    /**
     * Exposes the delegate's support action bar to subclasses.
     */
    public androidx.appcompat.app.ActionBar getSupportActionBar()

    {

        return ensureDelegate().getSupportActionBar();

    }



    @Override

    public MenuInflater getMenuInflater()

    {

        return ensureDelegate().getMenuInflater();

    }



    @Override

    public void invalidateOptionsMenu()

    {

        ensureDelegate().invalidateOptionsMenu();

    }



    @Override

    public void onConfigurationChanged(Configuration newConfiguration)

    {

        super.onConfigurationChanged(newConfiguration);

        ensureDelegate().onConfigurationChanged(newConfiguration);

    }



    /**
     * installViewFactory and the delegate's onCreate run before super.onCreate, since AppCompat
     * needs its view factory set before any layout is inflated.
     */
    @Override

    protected void onCreate(final Bundle savedInstanceState)

    {

        ensureDelegate().installViewFactory();

        ensureDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

    }



    /**
     * Lifecycle forwards run after the matching super call.
     */
    @Override

    protected void onDestroy()

    {

        super.onDestroy();

        ensureDelegate().onDestroy();

    }



    @Override

    protected void onPostCreate(Bundle savedInstanceState)

    {

        super.onPostCreate(savedInstanceState);

        ensureDelegate().onPostCreate(savedInstanceState);

    }



    @Override

    protected void onPostResume()

    {

        super.onPostResume();

        ensureDelegate().onPostResume();

    }



    @Override

    protected void onStop()

    {

        super.onStop();

        ensureDelegate().onStop();

    }



    /**
     * Forwards each title change to the delegate so its action bar shows the same title.
     */
    @Override

    protected void onTitleChanged(CharSequence title,int color)

    {

        super.onTitleChanged(title,color);

        ensureDelegate().setTitle(title);

    }



    /**
     * All three setContentView overloads go to the delegate, so the content sits under its action
     * bar.
     */
    @Override

    public void setContentView(int layoutResId)

    {

        ensureDelegate().setContentView(layoutResId);

    }



    @Override

    public void setContentView(View view)

    {

        ensureDelegate().setContentView(view);

    }



    @Override

    public void setContentView(View view,ViewGroup.LayoutParams params)

    {

        ensureDelegate().setContentView(view,params);

    }



}
