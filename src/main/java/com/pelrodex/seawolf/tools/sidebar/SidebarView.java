/*
 * Sidebar that hides its list off the left edge and slides it back in when the switch button is
 * pressed or the user swipes sideways. Sliding animates this view's translationX between minus the
 * list's width and zero. The visible flag flips as soon as an animation starts, and the shared
 * listener updates the switch icon when it ends. After the first layout pass the view hides itself
 * at once and places the switch using the anchor from setSwitchAnchor, so that call has to come
 * before the pass. The view also adds share and login entries to a menu and routes clicks on them
 * by the row tag.
 */
package com.pelrodex.seawolf.tools.sidebar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;
import com.pelrodex.seawolf.map.MapActivity;

import java.util.Vector;

public class SidebarView extends RelativeLayout {

    private ListView listView;
    private RelativeLayout sidebar;
    private ImageButton sidebarSwitch;
    /**
     * True from the start of a slide-in until the start of a slide-out; it does not wait for the
     * animation to end.
     */
    private boolean visible;
    private View switchAnchor;
    private int relativeLayoutParam;

    /**
     * Touch x positions at finger down and finger up, compared by performClick to pick the swipe
     * direction.
     */
    private float x1;
    private float x2;
    /**
     * Minimum horizontal travel in pixels for a gesture to count as a swipe.
     */
    static final int MIN_DISTANCE = 20;

    private OnClickListener sidebarOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getVisible()) {
                slideOut(false);
            }
            else {
                slideIn();
            }
        }
    };

    Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {    }
        @Override
        public void onAnimationRepeat(Animator animator) {    }
        @Override
        public void onAnimationEnd(Animator animator) {
            if(getVisible()) {
                sidebarSwitch.setBackgroundResource(R.drawable.sidebar_switch_close_selector);
            }
            else {
                sidebarSwitch.setBackgroundResource(R.drawable.sidebar_switch_open_selector);
            }
        }
        @Override
        public void onAnimationCancel(Animator animator) {    }
    };

    public SidebarView(Context context) {
        super(context);
        initUI();
    }

    public SidebarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public SidebarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI();
    }

    private void initUI() {
        sidebar = (RelativeLayout)inflate(getContext(), R.layout.sidebar_menu, this);

        sidebarSwitch = (ImageButton)sidebar.findViewById(R.id.sidebar_switch);
        sidebarSwitch.setOnClickListener(sidebarOnClickListener);

        // Touches on the list go through this view's swipe handling, and the returned value tells
        // the list whether the touch was consumed.
        listView = (ListView)findViewById(R.id.sidebar_menu);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(event);
            }
        });
        // Runs after layout, when the list has a width, so slideOut can move the sidebar fully off
        // screen.
        listView.post(new Runnable() {
            @Override
            public void run() {
                slideOut(true);

                LayoutParams layoutParams = (LayoutParams)sidebarSwitch.getLayoutParams();
                // relativeLayoutParam is 0 when no anchor was set, which is neither BELOW nor
                // CENTER_IN_PARENT, so the switch then centres vertically. With an anchor at top
                // 100 that is 200 px tall and a 40 px switch, CENTER_IN_PARENT gives topMargin 100
                // + 100 - 20 = 180.
                switch (relativeLayoutParam) {
                    case BELOW:
                        layoutParams.topMargin = switchAnchor.getBottom();
                        break;
                    case CENTER_IN_PARENT:
                        layoutParams.topMargin = switchAnchor.getTop() + (switchAnchor.getHeight()/2) - (sidebarSwitch.getHeight()/2);
                        break;
                    default:
                        layoutParams.addRule(CENTER_VERTICAL);
                        break;
                }

                sidebarSwitch.setLayoutParams(layoutParams);

                /* shows the content of sidebarMenu only after that it
                was possibly positioned inside the screen area */
                listView.setVisibility(VISIBLE);
                sidebarSwitch.setVisibility(VISIBLE);
            }
        });

    }

    public void setListViewAdapter(SidebarAdapter sidebarAdapter) {
        listView.setAdapter(sidebarAdapter);
    }

    public void slideIn() {
        // Reads the current list width, so a width of 300 animates translationX from -300 to 0
        // over 500 ms.
        ObjectAnimator slideInAnimator = ObjectAnimator.ofFloat(this, "translationX", -listView.getWidth(),0);
        slideInAnimator.setDuration(500);
        slideInAnimator.addListener(animationListener);
        slideInAnimator.start();
        setVisible(true);
    }

    public void slideOut(boolean noAnimation) {
        // A zero duration jumps straight to the hidden offset, which is how the initial hide
        // works.
        ObjectAnimator slideOutAnimator = ObjectAnimator.ofFloat(this, "translationX", 0, -listView.getWidth());
        if(noAnimation) {
            slideOutAnimator.setDuration(0);
        }
        else {
            slideOutAnimator.setDuration(500);
        }
        slideOutAnimator.addListener(animationListener);
        slideOutAnimator.start();
        setVisible(false);
    }

    private void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setSwitchAnchor(View view, int relativeLayoutParam) {
        this.switchAnchor = view;
        this.relativeLayoutParam = relativeLayoutParam;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                x1 = event.getX();
                // Claiming the down event keeps the following move and up events coming to this
                // view.
                return true;

            case MotionEvent.ACTION_UP:

                x2 = event.getX();

                float deltaX = x2 - x1;

                // Down at x 100 and up at x 130 gives 30, which is over 20, so performClick slides
                // the sidebar in; a travel of 15 is ignored. Both paths then reach the base
                // handler.
                if (Math.abs(deltaX) > MIN_DISTANCE)
                {
                    performClick();
                }
            default:
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick(){

        // A rightward swipe opens a hidden sidebar and any other swipe closes an open one; a swipe
        // that matches the current state does nothing.
        if (x2 > x1)
        {
            if(!getVisible()) {
                slideIn();
            }
        }

        else {

            if(getVisible()) {
                slideOut(false);
            }

        }
        return super.performClick();
    }

    public void setupHint(String hintMessage) {
        TextView hintTextView = (TextView)sidebar.findViewById(R.id.sidebar_hint_text_view);
        hintTextView.setText(hintMessage);
        RelativeLayout hintContainer = (RelativeLayout)sidebar.findViewById(R.id.sidebar_hint_container);
        hintContainer.setVisibility(VISIBLE);
    }

    /**
     * Appends to the caller's vector; these labels must match the ones compared in
     * menageLoginEntries.
     */
    public void addLoginEntries(Vector<String> menuEntries, boolean showShareEntry) {
        if(showShareEntry) {
            menuEntries.add(getContext().getString(R.string.share_map));
        }
        menuEntries.add("Facebook");
        menuEntries.add("Twitter");
    }

    public void menageLoginEntries(View view, Activity activity) {

        // Matches the clicked row's tag against the entry labels. Because of the casts, the
        // activity must be a MapActivity for the share entry and a SeaWolfActivity for the login
        // entries.
        if(view.getTag().equals(activity.getString(R.string.share_map))) {
            ((MapActivity)activity).captureMapScreen();
        }
        if(view.getTag().equals("Facebook")) {
            ((SeaWolfActivity)activity).getShareManager().showFacebookLoginLayout();
        }
        if(view.getTag().equals("Twitter")) {
            ((SeaWolfActivity)activity).getShareManager().showTwitterLoginLayout();
        }
    }


}
