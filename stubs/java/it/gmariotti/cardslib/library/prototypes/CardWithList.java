package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * Stand-in for cardslib's card with a list: a header and one row a child, each row bound by
 * setupChildView and tapped through its listener.
 */
public abstract class CardWithList extends Card
{
    private CardHeader header;
    private List<ListObject> children;

    public CardWithList(Context context)
    {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject child, View convertView);

    public abstract int getChildLayoutId();

    public void init()
    {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    /**
     * The view cardslib shows for an empty list. This stand-in has none, which is what false asks
     * for.
     */
    protected void setUseEmptyView(boolean useEmptyView)
    {
    }

    @Override
    public void show(ViewGroup parent)
    {
        parent.addView(header.inflate(parent));
        for (final ListObject child : children)
        {
            View row = setupChildView(child, LayoutInflater.from(getContext()).inflate(getChildLayoutId(), parent, false));
            row.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (child.listener != null) child.listener.onItemClick(child);
                }
            });
            parent.addView(row);
        }
    }

    public abstract static class ListObject
    {
        OnItemClickListener listener;
    }

    public interface OnItemClickListener
    {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject extends ListObject
    {
        public DefaultListObject(Card parent)
        {
        }

        public void setOnItemClickListener(OnItemClickListener listener)
        {
            this.listener = listener;
        }
    }
}
