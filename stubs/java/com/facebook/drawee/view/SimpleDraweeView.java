package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.c.b_2;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for Fresco's SimpleDraweeView: shows a res:/// image at once and loads an http(s)
 * image off the main thread.
 */
public class SimpleDraweeView extends ImageView
{
    private b_2.Controller controller;

    public SimpleDraweeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public b_2.Controller getController()
    {
        return controller;
    }

    public void setController(final b_2.Controller controller)
    {
        this.controller = controller;
        if ("res".equals(controller.uri.getScheme()))
        {
            setImageResource(Integer.parseInt(controller.uri.getLastPathSegment()));
            return;
        }
        setImageDrawable(null);
        new Thread(new Runnable()
        {
            public void run()
            {
                try (InputStream in = new URL(controller.uri.toString()).openStream())
                {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    post(new Runnable()
                    {
                        public void run()
                        {
                            if (SimpleDraweeView.this.controller == controller) setImageBitmap(bitmap);
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.w("SimpleDraweeView", "image not loaded: " + controller.uri, e);
                }
            }
        }).start();
    }
}
