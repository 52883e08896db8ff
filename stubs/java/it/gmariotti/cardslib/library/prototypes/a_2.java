package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/**
 * Stand-in for cardslib's card with a list, under the shortened names the fragment calls: a
 * header and one row a child, each row bound by a(child, View) and tapped through its listener.
 */
public abstract class a_2 extends b_2
{
    private i header;
    private List<c> children;

    public a_2(Context context)
    {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c> c();

    public abstract View a(c child, View convertView);

    public abstract int d();

    public void A()
    {
        header = a();
        b();
        children = c();
    }

    /**
     * Swipe to dismiss in cardslib. This stand-in has no swipe, which is what false asks for.
     */
    protected void a(boolean swipeable)
    {
    }

    @Override
    public void show(ViewGroup parent)
    {
        parent.addView(header.inflate(parent));
        for (final c child : children)
        {
            View row = a(child, LayoutInflater.from(m()).inflate(d(), parent, false));
            row.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (child.listener != null) child.listener.a(child);
                }
            });
            parent.addView(row);
        }
    }

    public abstract static class c
    {
        d listener;
    }

    public interface d
    {
        void a(c card);
    }

    public static class a_3 extends c
    {
        public a_3(b_2 parent)
        {
        }

        public void a(d listener)
        {
            this.listener = listener;
        }
    }
}
