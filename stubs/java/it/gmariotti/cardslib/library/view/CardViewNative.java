package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.b_2;

/**
 * Stand-in for cardslib's CardViewNative: shows one card, its header above its rows.
 */
public class CardViewNative extends LinearLayout
{
    private b_2 card;

    public CardViewNative(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public b_2 getCard()
    {
        return card;
    }

    public void setCard(b_2 card)
    {
        this.card = card;
        removeAllViews();
        card.show(this);
    }

    public void a(b_2 card)
    {
        setCard(card);
    }
}
