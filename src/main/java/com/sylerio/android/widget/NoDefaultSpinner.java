/*
 * Turns a Spinner into one that starts with nothing selected and shows its prompt text in the
 * selected slot until the user picks an item. setAdapter wraps the caller's adapter in a dynamic
 * proxy. It then uses reflection to set AdapterView's pending and current selection positions to
 * -1. The proxy's handler answers getView calls with a negative position by inflating a plain text
 * row that holds getPrompt(). Every other call goes unchanged to the wrapped adapter.
 */
package com.sylerio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The proxy implements only SpinnerAdapter, so no other interface the adapter has is visible
     * through it. It is created in the adapter class's own loader, and a subclass can override
     * this method to wrap differently.
     */
    protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(), new Class[]{SpinnerAdapter.class}, new PromptInvocationHandler(adapter));
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The reset to -1 must run after super.setAdapter, because AbsSpinner.setAdapter selects
        // position 0 when the adapter has items and would otherwise replace the -1.
        super.setAdapter(wrapAdapter(adapter));
        try {
            // Both private AdapterView methods are looked up by name. If either is absent or
            // refuses access, the checked exception is rethrown unchecked and setAdapter fails
            // after the proxy is already installed.
            Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);
            m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Routes every SpinnerAdapter call made on the proxy. Only getView with a negative position is
     * answered here; everything else reaches the wrapped adapter.
     */
    protected class PromptInvocationHandler implements InvocationHandler {

        protected SpinnerAdapter adapter;
        /**
         * Kept so that invoke can compare each incoming Method against it without looking it up
         * again.
         */
        protected Method getViewMethod;

        protected PromptInvocationHandler(SpinnerAdapter adapter) {
            this.adapter = adapter;
            try {
                // getMethod also finds getView as inherited from Adapter, and the Method the proxy
                // passes to invoke for getView compares equal to it.
                getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * A negative position returns a freshly inflated row with the prompt text and ignores
         * convertView, so no view is recycled on that path. A position of 0 or more goes straight
         * to the wrapped adapter.
         */
        protected View getPromptView(int position, View convertView, ViewGroup parent) {
            if (position < 0) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView tv = (TextView) li.inflate(android.R.layout.simple_spinner_item, parent, false);
                tv.setText(getPrompt());
                return tv;
            } else {
                return adapter.getView(position, convertView, parent);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // The && short-circuits, so args is read only for getView, which always has three
                // arguments. Example: getView(-1, v, p) returns the prompt row, while getView(2,
                // v, p) and getDropDownView(-1, …) reach the adapter.
                if (method.equals(getViewMethod) && (Integer) args[0] < 0) {
                    return getPromptView((Integer) args[0], (View) args[1], (ViewGroup) args[2]);
                } else {
                    return method.invoke(adapter, args);
                }
            } catch (InvocationTargetException e) {
                // Unwrapping lets callers see the adapter's own exception instead of the
                // reflection wrapper. Any other reflection failure is rethrown as a
                // RuntimeException.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
