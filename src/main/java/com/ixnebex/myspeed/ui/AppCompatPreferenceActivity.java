package com.ixnebex.myspeed.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.e;

/**
 * A PreferenceActivity that forwards content-view, menu-inflater, action-bar and lifecycle calls
 * to one shared delegate object.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity

{



    /**
     * Creates the delegate on first use and returns that same instance afterwards, so every
     * forwarded call reaches one object.
     */
    private e ensureDelegate()

    {

        if (delegate==null)

        delegate=e.e(this,null);

        return delegate;

    }



    private e delegate;



    @Override

    public void addContentView(View view,ViewGroup.LayoutParams params)

    {

        ensureDelegate().c(view,params);

    }



    public androidx.appcompat.app.a_2 getSupportActionBar()

    {

        return ensureDelegate().l();

    }



    @Override

    public MenuInflater getMenuInflater()

    {

        return ensureDelegate().k();

    }



    @Override

    public void invalidateOptionsMenu()

    {

        ensureDelegate().n();

    }



    @Override

    public void onConfigurationChanged(Configuration newConfiguration)

    {

        super.onConfigurationChanged(newConfiguration);

        ensureDelegate().q(newConfiguration);

    }



    @Override

    protected void onCreate(final Bundle savedInstanceState)

    {

        // Both delegate calls come before super.onCreate, unlike the other lifecycle methods,
        // which call super first.
        ensureDelegate().m();

        ensureDelegate().r(savedInstanceState);

        super.onCreate(savedInstanceState);

    }



    @Override

    protected void onDestroy()

    {

        super.onDestroy();

        ensureDelegate().s();

    }



    @Override

    protected void onPostCreate(Bundle savedInstanceState)

    {

        super.onPostCreate(savedInstanceState);

        ensureDelegate().t(savedInstanceState);

    }



    @Override

    protected void onPostResume()

    {

        super.onPostResume();

        ensureDelegate().u();

    }



    @Override

    protected void onStop()

    {

        super.onStop();

        ensureDelegate().x();

    }



    @Override

    protected void onTitleChanged(CharSequence title,int color)

    {

        super.onTitleChanged(title,color);

        ensureDelegate().F(title);

    }



    /**
     * No setContentView overload calls super, so content reaches the window only through the
     * delegate.
     */
    @Override

    public void setContentView(int layoutResId)

    {

        ensureDelegate().A(layoutResId);

    }



    @Override

    public void setContentView(View view)

    {

        ensureDelegate().B(view);

    }



    @Override

    public void setContentView(View view,ViewGroup.LayoutParams params)

    {

        ensureDelegate().C(view,params);

    }



}
