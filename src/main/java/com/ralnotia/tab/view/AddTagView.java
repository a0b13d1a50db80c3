/*
 * Lets the user place, drag, flip, play and delete tags drawn over an image held in this
 * FrameLayout. Every touch is intercepted here and sorted by onTouchEvent into a tap, a long press
 * (500 ms without moving over 10 px) or a drag, using the down time and the down point; the
 * touched child is found by comparing the pointer with child bounds. Each tag is a child view
 * whose hidden R.id.type text gives its kind (1 text, 2 voice, 3 link). Each tag view is matched
 * by view id to a Tag record in tagList that holds its pixel position, and drags and flips rewrite
 * both. A tap on empty space shows the placement dot and the keyboard, after which addTag builds a
 * tag at the last touch point, while voice tags play through the MediaPlayer held in mPlayer.
 */
package com.ralnotia.tab.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnotia.tab.R;
import com.ralnotia.tab.entity.Tag;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.DisplayUtil;
import com.ralnotia.utils.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class AddTagView extends FrameLayout {

    /**
     * Layouts for text tags with the dot on the left or right, the voice tag layout and its idle
     * icon; tagCountMax caps the number of tags in both addTag and onImgClick, and EDIT_BACK_ALPHA
     * is applied to tag backgrounds.
     */
    public final int tag_dotleft = R.layout.tag_text_dotleft,
            tag_dotright = R.layout.tag_text_dotright,
            tag_voice = R.layout.tag_voice, voice_png = R.drawable.voice4,
            tagCountMax = 7,
            EDIT_BACK_ALPHA = Common.EDIT_BACK_ALPHA,
            MIN_RECT_WIDTH = 100;

    /**
     * Pixel sizes measured once by initTagWidthAndHeight; their halves convert between a tag's
     * stored dot or centre point and its layout margins.
     */
    private int dotHeight, dotWidth, maxTagHeight, tagHeight, tagLinkWidth, tagLinkHeight, tagVoiceHeight;

    private Context context;
    /**
     * Placement marker with id 10000; init and addTagView(List) add it first, so it sits at index
     * 0, which the hit-test loop in onTouchEvent stops before.
     */
    private View dotView;
    private Canvas mCanvas;
    private Paint mPaint;

    /**
     * mSelectView and mPreSelectView are child indexes, not view ids, with -1 meaning none; dx/dy
     * are the offset of the touch inside the grabbed child so a drag keeps that point under the
     * finger; id is the last id handed to a tag view; tagCount is compared with tagCountMax.
     */
    private int dx, dy, mSelectView, mPreSelectView, id,tagCount;
    /**
     * start* is the ACTION_DOWN point and current* the latest event point truncated to whole
     * pixels; viewWidth/viewHeight scale the fractional coordinates restored by addTagView(List);
     * rect* hold the normalised rectangle set by onImgMove.
     */
    private float startX, startY, currentX, currentY, viewWidth, viewHeight,
            rectLeft, rectRight, rectTop,rectBottom;

    /**
     * Gesture flags for the current touch: isTagMove once the pointer is over 10 px from the down
     * point, mIsLongPress once a 500 ms hold is seen; ACTION_UP chooses its handler from these
     * plus mSelectView, and the handlers clear them.
     */
    private boolean isTagMove, mIsLongPress,isDrawingRect;
    /**
     * Millis of the last ACTION_DOWN, compared on each ACTION_MOVE; there is no timer, so a hold
     * is noticed only when a move event arrives.
     */
    private long lastDownTime;

    /**
     * Model records of the tags, matched to child views by id; positions are pixels of a text
     * tag's dot centre or a voice or link tag's centre.
     */
    public ArrayList<Tag> tagList;

    /**
     * Reused for the dot; setDotAttribute rewrites its margins each time the dot moves.
     */
    private FrameLayout.LayoutParams dotParams;

    private OnAddTagViewListener onAddTagViewListener;
    private onSizeChangeListener onSizeChangeListener;

    /**
     * Replaced by startPlaying on each playback, so the completion listener has to be attached
     * again to every new instance.
     */
    private MediaPlayer mPlayer;
    private AnimationDrawable voiceAnim;
    private int playingVoiceId; // 正在播放语音的子控件id

    public interface onSizeChangeListener {
        void onAddViewSizeChange(int w, int h, int oldw, int oldh);
    }

    public interface OnAddTagViewListener {
        void onTagClick(String content);
        void onImgClick();
        void onImgLongClick();
    }

    /**
     * The "none" values read by stopPlaying and the completion listener are set before init
     * creates the player and the dot; the Context is kept because onImgClick casts it to Activity
     * to find the tag input field.
     */
    public AddTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreSelectView = -1;
        playingVoiceId = -1;
        mPlayer = null;
        this.context = context;
        init();
        setListener();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returning true for every action takes all touches away from the children, so tag views never
     * get events themselves and onTouchEvent finds the touched child by its bounds instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_DOWN");
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_MOVE");
                break;

            case MotionEvent.ACTION_UP:
                Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_UP");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d("FrameLayout", "onInterceptTouchEvent action:ACTION_CANCEL");
                break;

        }
        // 所有触摸事件都由当前布局自己处理
        return true;
    }

    /**
     * Consumes every event so the whole gesture arrives here; current* is refreshed first on each
     * event, which is the position addTag and drawRect later use.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentX = (int) event.getX();
        currentY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();

                lastDownTime = Calendar.getInstance().getTimeInMillis();

                // mSelectView stays set after a long press on a tag until a dialog button resets
                // it; while it is set, no hit-testing is done.
                if (mSelectView == -1) {
                    // 如果已选中子控件，不需要判断
                    // 判断点击在哪个子控件上
                    for (int i = this.getChildCount() - 1; i > 0; i--) {
                        // Children are tested from the highest index, the last added and drawn on
                        // top, down to index 1, with strict bounds; a child at left 100, top 200
                        // touched at (130, 215) is hit and gets dx 30, dy 15.
                        View child = this.getChildAt(i);
                        if (child.getLeft() < event.getX()
                                && event.getX() < child.getRight()
                                && child.getTop() < event.getY()
                                && event.getY() < child.getBottom()) {
                            if (this.getChildAt(i).getId() == 10000) {
                                // 点中圆点
                                setDotAttribute(event.getX(), event.getY());
                                requestLayout();
                                break;
                            } else {
                                // The index is stored, the dot hidden and the grab offset recorded
                                // for onChildMove.
                                mSelectView = i;
                                dotView.setVisibility(View.GONE);
                                // 计算dx,dy
                                dx = (int) event.getX() - child.getLeft();
                                dy = (int) event.getY() - child.getTop();
                                requestLayout();
                                break;
                            }
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // A long press on a tag only clears the flags here and keeps mSelectView, because
                // the delete dialog opened during the press reads that index when a button is
                // chosen.
                isDrawingRect = false;
                if (!isTagMove && mSelectView != -1 && !mIsLongPress) {
                    onChildClick(mSelectView);
                } else if (!isTagMove && mSelectView != -1 && mIsLongPress) {
                    onChildLongClickUp();
                } else if (!isTagMove && mSelectView == -1 && mIsLongPress) {
                    onImgLongClickUp();
                } else if (!isTagMove && mSelectView == -1 && !mIsLongPress) {// 点击显示坐标输入和文字输入
                    onImgClick(event.getX(), event.getY());
                } else if (isTagMove && mSelectView == -1 && !mIsLongPress) {
                    onOutRectMoveUp(event.getX(), event.getY());
                } else if (isTagMove && mSelectView == -1 && !mIsLongPress) {
                    onInRectMoveUp();
                } else if (isTagMove && mSelectView == -1 && !mIsLongPress) {

                } else if (isTagMove && mSelectView != -1 && !mIsLongPress) {
                    // Ends the drag of a selected tag; its position was already written to tagList
                    // on every move.
                    onTagMoveUp();
                } else {
                    System.out.println("进入其他模式");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With a tag selected, the type read from its hidden type text decides what a move
                // does.
                if (mSelectView != -1) {
                    View v = getChildAt(mSelectView);
                    TextView tvType = (TextView) v.findViewById(R.id.type);
                    int type = Integer.parseInt(tvType.getText().toString());

                    // Once mIsLongPress is set, later moves are ignored, so a long-pressed tag is
                    // not dragged.
                    if (!mIsLongPress) {
                        isTagMove = isMove(event.getX(), event.getY(), startX, startY);
                        mIsLongPress = isLongPressed(lastDownTime, Calendar.getInstance().getTimeInMillis(), isTagMove);

                        // A long press opens the dialog for its type; otherwise type 10 goes to
                        // onRectLongClick and any other type is dragged on every move, even under
                        // the 10 px threshold, which only decides whether the later ACTION_UP
                        // counts as a click.
                        if (mIsLongPress) {
                            onChildLongClick(type, mSelectView);
                        } else if (!mIsLongPress && type == 10) {
                            onRectLongClick(mSelectView);
                        } else {
                            onChildMove(event.getX(), event.getY(), mSelectView);
                        }
                    }

                } else {
                    // Without a selected tag, moves only check for a long press on the image.
                    if (!mIsLongPress) {
                        isTagMove = isMove(event.getX(), event.getY(), startX, startY);
                        mIsLongPress = isLongPressed(lastDownTime, Calendar.getInstance().getTimeInMillis(), isTagMove);
                        // 添加一个图片长按检测
                        if (mIsLongPress) {
                            onImgLongClick(currentX, currentY);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

   //标签长按方法
    private void onTextTagLongClick() {
        //删除与否对话框
        onTagLongClickAlertDialog();
    }

    private void onVoiceTagLongClick() {
        //删除与否对话框
        deleteDialogShow();
    }

    private void onLinkTagLongClick() {
        //删除与否对话框
        deleteDialogShow();
    }

    /**
     * Types 1 to 3 map to their long-press dialogs; any other type, such as 10, gets no reaction.
     */
    private void onChildLongClick(int type, int pSelectView) {
        switch (type) {
            case 1: onTextTagLongClick();
                break;
            case 2: onVoiceTagLongClick();
                break;
            case 3: onLinkTagLongClick();
                break;
        }
    }

    /**
     * Places the child at the pointer minus the grab offset with top-left gravity, kept off the
     * left and top edges and no lower than getHeight() - tagHeight, then writes the position back
     * to tagList. A voice tag with tagVoiceHeight 60 at margins (200, 300) is stored at centre
     * (230, 330). Right-dot text tags switch to left gravity here, which is why
     * updateTagById(LayoutParams, int) derives their dot from leftMargin plus the child width.
     */
    private void onChildMove(float pX, float pY, int pChild) {
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutparams.leftMargin = (int) pX - dx;
        layoutparams.topMargin = (int) pY - dy;

        if (pX - dx < 0) {
            layoutparams.leftMargin = 0;
        }
        if (pY - dy < 0) {
            layoutparams.topMargin = 0;
        }
        if (pY - dy > getHeight() - tagHeight) {
            layoutparams.topMargin = getHeight() - tagHeight;
        }
        this.getChildAt(pChild).setLayoutParams(layoutparams);
        this.getChildAt(pChild).requestLayout();

        TextView tvType = (TextView) this.getChildAt(pChild).findViewById(R.id.type);
        int tmpType = Integer.parseInt(tvType.getText().toString());
        // 按标签类型更新标签坐标
        switch (tmpType) {
            case 1:
                updateTagById(layoutparams, this.getChildAt(pChild).getId());
                break;
            case 2:
                updateTagById(this.getChildAt(pChild).getId(),
                        layoutparams.leftMargin + tagVoiceHeight / 2,
                        layoutparams.topMargin + tagVoiceHeight / 2);
                break;
            case 3:
                updateTagById(this.getChildAt(pChild).getId(),
                        layoutparams.leftMargin + tagLinkWidth / 2,
                        layoutparams.topMargin + tagLinkHeight / 2);
                break;
        }
        requestLayout();
    }

    /**
     * A long press on an area with no tag shows a long toast.
     */
    private void onImgLongClick(float tX, float tY) {
        onOutRectLongClick();
    }
    
    private void onOutRectLongClick() {
        Toast.makeText(context, "图片之外长按", Toast.LENGTH_LONG).show();
    }

    /**
     * Normalises the rectangle from the down point to (pX, pY) whatever the drag direction: from
     * (300, 400) to (100, 500) it gives left 100, right 300, top 400, bottom 500; the selection is
     * cleared and the view redrawn.
     */
    private void onImgMove(float pX, float pY, int pChild) {
        isDrawingRect = true;
        mSelectView = -1;
        rectLeft = (startX < pX) ? startX : pX;
        rectRight = (startX > pX) ? startX : pX;
        rectTop = (startY < pY) ? startY : pY;
        rectBottom = (startY > pY) ? startY : pY;
        invalidate();
    }

    //----------------------------------------------------删除对话框/标签及音频播放------------------------------------------------------------------------------------

    //文本标签的点击事件：切换圆点左右方向
    private void onTextTagClick() {
        // Flips the side in the Tag record, then removes the child and rebuilds it with addTextTag
        // under the same id and stored dot point, so the text extends the other way from the same
        // dot; the rebuilt view is added last and becomes the topmost child.
        Tag tmpTag = getTagById(this.getChildAt(mSelectView).getId());
        if (tmpTag.getSide() == 1) {
            tmpTag.setSide(2);
        } else {
            tmpTag.setSide(1);
        }
        removeView(this.getChildAt(mSelectView));
        addTextTag(tmpTag.getTagText(), tmpTag.getSide(), tmpTag.getId());
        requestLayout();
        // 点击完毕需要清空状态
        mSelectView = -1;
        isTagMove = false;
        mIsLongPress = false;
    }

    //语音标签点击播放
    private void onVoiceTagClick(View pView) {
        // The id, not the index, is kept so the completion listener can find this view again even
        // if child indexes shift.
        playingVoiceId = this.getChildAt(mSelectView).getId();
        if (mPlayer != null) {
            // stopPlaying resets the icon of the previously clicked child and releases the player
            // only when that child exists; startPlaying then releases any player still held.
            stopPlaying();
        }
        onPlay(true, getTagById(this.getChildAt(mSelectView).getId()).getPath());

        // startPlaying created a new MediaPlayer, so the completion listener is attached again to
        // that instance.
        setListener();
        // 切换为播放动画
        View ivVoice = pView.findViewById(R.id.voice);
        ivVoice.setBackgroundResource(R.drawable.anim_voice_playing);
        voiceAnim = (AnimationDrawable) ivVoice.getBackground();
        // Stopping first makes an already running frame animation restart from its first frame.
        voiceAnim.stop();
        voiceAnim.start();
    }

    //链接标签点击事件
    private void onLinkTagClick() {
        // 点击完毕需要清空状态
        mSelectView = -1;
        isTagMove = false;
        mIsLongPress = false;
    }

    /**
     * Removes only the child view at pChild; tagList and tagCount are left unchanged on this path.
     */
    private void onRectDelBtnClick(int pChild) {
        this.removeView(this.getChildAt(pChild));
        invalidate();
    }
    //标签类型识别并调用不同响应方法
    private void onChildClick(int pChild) {
        // The hidden type text picks the handler; the voice icon is looked up for every type but
        // used only by the voice handler. Afterwards mPreSelectView keeps the clicked index unless
        // the handler had already reset mSelectView, as the text and link handlers do, and the
        // selection is then cleared.
        TextView tvType = null;
        View v = this.getChildAt(pChild).findViewById(R.id.voice);
        tvType = (TextView) this.getChildAt(pChild).findViewById(R.id.type);
        int type = Integer.parseInt(tvType.getText().toString());
        switch (type) {
            case 1:
                onTextTagClick();
                break;
            case 2:
                onVoiceTagClick(v);
                break;
            case 3:
                onLinkTagClick();
                break;
            case 10:
                onRectDelBtnClick(pChild);
                break;
        }
        isTagMove = false;
        mPreSelectView = mSelectView;
        mSelectView = -1;
    }

    //子控件长按弹起的连续事件处理
    private void onChildLongClickUp() {
        // mSelectView is left set because the dialog opened by the long press uses it when a
        // button is chosen.
        isTagMove = false;
        mIsLongPress = false;
    }
    //图片长按弹起的连续事件处理
    private void onImgLongClickUp() {
        mSelectView = -1;
        isTagMove = false;
        mIsLongPress = false;
    }
    //在图片区域移动后抬起的处理
    private void onOutRectMoveUp(float pX, float pY) {
        // Ends a drag that began on empty area: rectangle drawing is turned off and the view
        // redrawn.
        isDrawingRect = false;
        mIsLongPress = false;
        isTagMove = false;
        invalidate();
    }
    //框在图片区域内移动时的行为处理
    private void onInRectMoveUp() {
        isDrawingRect = false;
        mIsLongPress = false;
        isTagMove = false;
        invalidate();
    }
    //标签移动结束时的处理
    private void onTagMoveUp() {
        // mIsLongPress is already false on this path, since a long press stops move tracking.
        isTagMove = false;
        mSelectView = -1;
    }

    //点击图片的响应
    private void onImgClick(float pX, float pY) {
		//让标签输入框获得焦点，并弹出键盘
		EditText et = (EditText) ((Activity)context).findViewById(R.id.et_tag);
		// et comes from the hosting Activity, so this view's context has to be an Activity whose
		// layout holds R.id.et_tag. At the tag limit only a toast appears; otherwise a visible dot
		// is hidden together with the keyboard, and a hidden dot moves to the tap, opening the
		// keyboard when the field is shown.
		et.setFocusable(true);
		if(tagCount >= tagCountMax) {
			Toast.makeText(getContext(), "您最多只能添加7个标签！", Toast.LENGTH_SHORT)
			.show();
			invalidate();
		} else {
			if(dotView.getVisibility() == View.VISIBLE) {
				dotView.setVisibility(View.GONE);
				DisplayUtil.hideKeyboard(context, et);
			} else {
				setDotAttribute(pX, pY);
				mSelectView = -1;
				isTagMove = false;
				if(et.getVisibility() != View.INVISIBLE && et.getVisibility() != View.GONE) {
					DisplayUtil.showKeyboard(context, et);
				}
			}
		}
	}

    /**
     * Builds a tag of the given type at (currentX, currentY), the last touch point, and records a
     * Tag with those coordinates and the id just given to the view; tagText is the label for type
     * 1 and a path for types 2 and 3. Other types add no view but still record a Tag and count
     * toward the limit. Any exception inside is caught and dropped, so a failure before
     * tagList.add leaves the list and count as they were.
     */
    public void addTag(String tagText, int type) {
        if (tagCount >= tagCountMax) {
            Toast.makeText(this.getContext(), "Sorry，您最多只能添加" + tagCount + "个标签", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Tag tmpTag = new Tag();
            View tmpChildView;
            switch (type) {
                case 1:
                    tmpChildView = initTagView(tagText, tmpTag);
                    break;
                case 2:
                    tmpChildView = initVoiceView();
                    break;
                case 3:
                    // 链接标签的初始化
                    id = id + 1;
                    tmpChildView = ((LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.tag_link, null);
                    ViewUtil.addChildViewInCenter(this, tmpChildView, currentX, currentY, id);
                    break;
                default:
                    break;
            }
            tmpTag.setX(currentX);
            tmpTag.setY(currentY);
            tmpTag.setId(id);
            tmpTag.setType(type);

            switch (type) {
                case 1:
                    tmpTag.setTagText(tagText);
                    break;
                case 2:
                    tmpTag.setPath(tagText);
                    break;
                case 3:
                    tmpTag.setPath(tagText);
                    break;
            }
            tagList.add(tmpTag);
            dotView.setVisibility(View.GONE);
            tagCount++;
        } catch (Exception e) {
        }
    }
    //初始化语音标签
    private View initVoiceView() {
        // Centres the voice view on the last touch point: with tagVoiceHeight 60 and a touch at
        // (400, 300) the margins are (370, 270); its hidden type is set to 2 and it gets the next
        // id before being added.
        View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.tag_voice, null);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = (int) currentX - tagVoiceHeight / 2;
        params.topMargin = (int) currentY - tagVoiceHeight / 2;
        view.setLayoutParams(params);
        TextView tvType = (TextView) view.findViewById(R.id.type);
        tvType.setText("2");
        view.setId(++id);
        addView(view);
        return view;
    }
    //添加初始化文本标签
    @SuppressLint("NewApi")
    private View initTagView(String text, Tag mTag) {
        // The dot goes on the side nearer the tap so the text runs into the wider half: on a 1080
        // px view a tap at x 300 gives a left dot with 780 px of room, a tap at x 800 a right dot
        // with 800 px.
        int dotResId;
        int maxTagSize;

        if (currentX < getWidth() - currentX) {
            dotResId = tag_dotleft;
            maxTagSize = (int) (getWidth() - currentX);
        } else {
            dotResId = tag_dotright;
            maxTagSize = (int) currentX;
        }
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(dotResId, null);
        TextView tvTagText = (TextView) view.findViewById(R.id.tag_text);
        tvTagText.getBackground().setAlpha(EDIT_BACK_ALPHA);
        view.setVisibility(View.VISIBLE);
        tvTagText.setText(text);
        TextView tvType = (TextView) view.findViewById(R.id.type);
        tvType.setText("1");
        // 解决设置长度超出显示宽度
        float strWidth = DisplayUtil.getCtrlWidth(view);
        if (strWidth > maxTagSize) {
            // 超出时强制使用左侧圆点样式
            dotResId = tag_dotleft;
            view = li.inflate(dotResId, null);
            tvTagText = (TextView) view.findViewById(R.id.tag_text);
            tvTagText.getBackground().setAlpha(EDIT_BACK_ALPHA);
            view.setVisibility(View.VISIBLE);
            tvTagText.setText(text);
            tvType = (TextView) view.findViewById(R.id.type);
            tvType.setText("1");
            mTag.setSide(1);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // In both cases the dot is centred on the tap: left-dot tags use leftMargin = x -
        // dotWidth/2, right-dot tags hang from the right edge with rightMargin = width - x -
        // dotWidth/2, e.g. 1080 - 800 - 10 = 270 for a 20 px dot; the Tag side is set to match.
        params.topMargin = (int) currentY - tagHeight / 2;
        if (dotResId == tag_dotleft) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = (int) currentX - dotWidth / 2;
            mTag.setSide(1);
        } else {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.rightMargin = this.getWidth() - (int) currentX - dotWidth / 2;
            mTag.setSide(2);
        }

        view.setLayoutParams(params);
        view.setId(++id);
        view.requestLayout();
        addView(view);
        return view;
    }

    //按已有标签数据重新添加文本标签
    private void addTextTag(String tagText, int side, int paramId) {
        // Rebuilds a text view from the Tag already stored under paramId, reusing that id and
        // centring the dot on the stored point as initTagView does; the Tag has to be in tagList
        // since its coordinates are read from there.
        int dotResId;

        dotResId = (side == 1) ? tag_dotleft
                : tag_dotright;
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(dotResId, null);
        TextView tvTagText = (TextView) view.findViewById(R.id.tag_text);
        tvTagText.getBackground().setAlpha(EDIT_BACK_ALPHA);
        view.setVisibility(View.VISIBLE);
        tvTagText.setText(tagText);
        TextView tvType = (TextView) view.findViewById(R.id.type);
        tvType.setText("1");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (getTagById(paramId).getY() - tagHeight / 2);
        if (dotResId == tag_dotleft) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = (int) getTagById(paramId).getX() - dotWidth / 2;
        } else {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.rightMargin = this.getWidth()
                    - (int) getTagById(paramId).getX() - dotWidth / 2;
        }

        view.setLayoutParams(params);
        view.setId(paramId);
        view.requestLayout();
        addView(view);
    }

    /**
     * Inflates each tag layout once just to measure it through DisplayUtil, so dotView has to
     * exist first; maxTagHeight, the larger of the text and voice heights, is the distance
     * setDotAttribute keeps the dot from the edges.
     */
    private void initTagWidthAndHeight() {
        // 圆点初始化
        dotWidth = DisplayUtil.getCtrlWidth(dotView);
        dotHeight = DisplayUtil.getCtrlHeight(dotView);

        View view = inflate(this.context, R.layout.tag_text_dotleft, null);
        tagHeight = DisplayUtil.getCtrlHeight(view);

        view = inflate(this.context, R.layout.tag_voice, null);
        tagVoiceHeight = DisplayUtil.getCtrlHeight(view);

        view = inflate(this.context, R.layout.tag_link, null);
        tagLinkWidth = DisplayUtil.getCtrlWidth(view);
        tagLinkHeight = DisplayUtil.getCtrlHeight(view);

        maxTagHeight = (tagHeight > tagVoiceHeight) ? tagHeight
                : tagVoiceHeight;
    }
    //初始化工具
    public void init() {
        // Order matters: the dot is added first so it is child 0, sizes are measured once it
        // exists, the id counter starts at 10000 so the first tag gets 10001, and the player
        // exists before setListener dereferences it.
        dotParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dotParams.gravity = Gravity.TOP | Gravity.LEFT;
        dotView = inflate(context, R.layout.dot_tag, null);
        dotView.setVisibility(View.GONE);
        dotView.setId(10000);
        addView(dotView);

        initTagWidthAndHeight();

        tagList = new ArrayList<Tag>();
        mSelectView = -1;
        id = 10000;
        isTagMove = false;
        mIsLongPress = false;

        mPlayer = new MediaPlayer();
        setListener();
    }

    /**
     * Binds only to the MediaPlayer that mPlayer holds when called, so it is run again after each
     * new player.
     */
    private void setListener() {
        // On completion, the icon of the child whose id is playingVoiceId is reset, wherever
        // that child has moved meanwhile; a tag deleted during playback has no icon to reset.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                View tmpView = findViewById(playingVoiceId);
                if (tmpView != null) {
                    tmpView.findViewById(R.id.voice).clearAnimation();
                    tmpView.findViewById(R.id.voice).setBackgroundResource(
                            voice_png);
                }
                playingVoiceId = -1;
            }
        });
    }

    /**
     * Linear search returning the first Tag with the id, or null when none matches.
     */
    public Tag getTagById(int paramsId) {
        Tag tmpTag = null;
        int len = tagList.size();
        for (int i = 0; i < len; i++) {
            if (tagList.get(i).getId() == paramsId) {
                tmpTag = tagList.get(i);
                break;
            }
        }
        return tmpTag;
    }

    /**
     * Removes the first Tag with the id and returns true, or returns false when none matches;
     * removing the view is left to the callers.
     */
    public boolean deleteById(int paramsId) {
        int len = tagList.size();
        for (int i = 0; i < len; i++) {
            if (tagList.get(i).getId() == paramsId) {
                tagList.remove(i);
                len = len - 1;
                i = i - 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Stores new pixel coordinates on the first Tag with the id; false when no tag matches.
     */
    public boolean updateTagById(int paramsId, float paramsX, float paramsY) {
        int len = tagList.size();
        for (int i = 0; i < len; i++) {
            if (tagList.get(i).getId() == paramsId) {
                tagList.get(i).setX(paramsX);
                tagList.get(i).setY(paramsY);
                return true;
            }
        }
        return false;
    }

    /**
     * Only text tags are updated, and the stored point is the dot centre. For a right-dot tag it
     * comes from the selected child's width, so mSelectView has to index that child: leftMargin
     * 500, width 300 and dotWidth 20 give x 790. Returns false for other types or an unknown id.
     */
    public boolean updateTagById(LayoutParams layoutParams, int childId) {
        for (int i = 0; i < tagList.size(); i++) {
            if (tagList.get(i).getId() == childId) {
                if (tagList.get(i).getType() == 1) {
                    if (tagList.get(i).getSide() == 1) {
                        //圆点在左侧：坐标取左边距加圆点半宽
                        tagList.get(i).setX(layoutParams.leftMargin + dotWidth / 2);
                        tagList.get(i).setY(layoutParams.topMargin + tagHeight / 2);
                        return true;
                    } else {
                        //圆点在右侧：坐标取被选中标签的右端减圆点半宽
                        tagList.get(i).setX(layoutParams.leftMargin + this.getChildAt(mSelectView).getWidth() - dotWidth / 2);
                        tagList.get(i).setY(layoutParams.topMargin + tagHeight / 2);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the side on the first matching Tag; an unknown id is ignored.
     */
    public void updateById(int paramId, int side) {
        for (int i = 0; i < tagList.size(); i++) {
            if (tagList.get(i).getId() == paramId) {
                tagList.get(i).setSide(side);
                return;
            }
        }
    }

    /**
     * Prints each tag's id, position and text to standard output.
     */
    public void showList() {
        int len = tagList.size();
        for (int i = 0; i < len; i++) {
            System.out.println("id:" + tagList.get(i).getId() + "... x:" + tagList.get(i).getX() + "...y:" + tagList.get(i).getY() + "...text:" + tagList.get(i).getTagText());
        }
    }

    // 按下时间不少于500毫秒且没有移动则为长按
    private boolean isLongPressed(long lastStartTime, long thisEventTime, boolean isMove) {
        // Called only on ACTION_MOVE, so the hold is measured from the down time to the current
        // move event.
        return ((thisEventTime - lastStartTime) >= 500 && isMove == false) ? true : false;
    }

    // 与按下点的距离超过10像素则为移动
    private boolean isMove(float thisX, float thisY, float lastDownX, float lastDownY) {
        // Euclidean distance, strictly over 10 px: an offset of (6, 8) is exactly 10 and still
        // counts as not moved.
        double tmpDis = Math.sqrt((thisX - lastDownX) * (thisX - lastDownX) + (thisY - lastDownY) * (thisY - lastDownY));
        return (tmpDis > 10.0) ? true : false;
    }
    //标签长按对话框
    private void onTagLongClickAlertDialog() {
            // The delete button drops the Tag record, removes the view at mSelectView and lowers
            // tagCount; both buttons clear the gesture state. mSelectView still indexes the
            // long-pressed tag because ACTION_UP kept it.
            Dialog alertDialog = new AlertDialog.Builder(context).setMessage("选择操作").
                    setNegativeButton("删除", // 按钮的文本
                            new android.content.DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    View selectedView = getChildAt(mSelectView);
                                    deleteById(selectedView.getId());
                                    removeView(selectedView);
                                    // 删除标签后,重置状态
                                    mSelectView = -1;
                                    isTagMove = false;
                                    mIsLongPress = false;
                                    tagCount --;
                                }
                            }).setNeutralButton("取消",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mSelectView = -1;
                                    isTagMove = false;
                                    mIsLongPress = false;
                                }
                            }).create();
            alertDialog.show();
    }
    //播放语音
    private void onPlay(boolean start, String rcdFileName) {
        // With start false this only runs stopPlaying.
        if (start) {
            startPlaying(rcdFileName);
        } else {
            stopPlaying();
        }
    }
    /**
     * Each call releases the player still held and creates a new MediaPlayer. On IOException, the
     * failure is only logged and the new unprepared player stays in mPlayer.
     */
    private void startPlaying(String rcdFileName) {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(rcdFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e("startPlaying", "prepare() failed");
        }
    }
    //停止播放语音
    private void stopPlaying() {
        // Without a previously clicked child nothing is released here; startPlaying then releases
        // the player itself.
        if (mPreSelectView == -1)
            return;
        View tmpView = getChildAt(mPreSelectView);
        if (tmpView != null) {
            tmpView.findViewById(R.id.voice).clearAnimation(); //清除背景动画
            tmpView.findViewById(R.id.voice).setBackgroundResource(voice_png); //设置背景资源
            mPlayer.release();
            mPlayer = null;
        }
    }
    //设置小圆点的位置并显示
    private void setDotAttribute(float paramsX, float paramsY) {
        // 将圆点限制在视图边界内
        if (paramsX > this.getWidth() - maxTagHeight / 2)
            paramsX = this.getWidth() - maxTagHeight / 2;
        if (paramsX < maxTagHeight / 2)
            paramsX = maxTagHeight / 2;
        if (paramsY > this.getHeight() - maxTagHeight / 2)
            paramsY = this.getHeight() - maxTagHeight / 2;
        if (paramsY < maxTagHeight / 2)
            paramsY = maxTagHeight / 2;
        // The clamped point is the dot centre: with maxTagHeight 80 on a 1080 px view a tap at x
        // 1070 becomes 1040, and the margins subtract half the dot size.
        dotParams.leftMargin = (int) paramsX - dotWidth / 2;
        dotParams.topMargin = (int) paramsY - dotHeight / 2;
        dotView.setLayoutParams(dotParams);
        dotView.setVisibility(View.VISIBLE);
        requestLayout();
    }
    //以给定点为中心添加子控件，不做校验
    private void addTagView(float pX, float pY, int res, int id) {
        // Centres the inflated view on (pX, pY) by its measured size; a 120 px wide view at x 500
        // gets leftMargin 440.
        View view = inflate(context, res, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = (int) (pX - DisplayUtil.getCtrlWidth(view) / 2);
        params.topMargin = (int) (pY - DisplayUtil.getCtrlHeight(view) / 2);
        view.setLayoutParams(params);

        view.setId(id);
        addView(view);
        view.requestLayout();
    }

    //初始化标签
    public void addTagView(List<Tag> tags) {
        // Replaces every child with views built from tags whose x and y are fractions of viewWidth
        // and viewHeight, so those have to be set first: x 0.25 on a width of 1080 puts the dot at
        // 270. The dot view is re-added first to stay child 0. Type 1 tags honour their side and
        // every other type is built as a voice tag; each Tag then gets a fresh id, is converted to
        // pixels in place and appended to tagList.
        FrameLayout.LayoutParams params = null;
        View view = null;

        this.removeAllViews();
        addView(dotView);
        for (int i = 0; i < tags.size(); i++) {
            // 1 判断标签类型决定添加哪一个标签类
            if (tags.get(i).getType() == 1) {
                if (tags.get(i).getSide() == 2) {
                    view = inflate(context, R.layout.tag_text_dotright, null);
                } else {
                    view = inflate(context, R.layout.tag_text_dotleft, null);
                }
                TextView tvTagText = (TextView) view
                        .findViewById(R.id.tag_text);
                tvTagText.setText(tags.get(i).getTagText());
                tvTagText.getBackground().setAlpha(Common.EDIT_BACK_ALPHA);
                TextView tvType = (TextView) view.findViewById(R.id.type);
                tvType.setText("1");
                params = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                // 标签与布局方位受标签的side属性决定。
                if (tags.get(i).getSide() == 2) {
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    // A right-dot tag hangs from the right edge: x 0.75 on 1080 with a 20 px dot
                    // gives rightMargin 1080 - 810 - 10 = 260.
                    params.rightMargin = (int) (viewWidth - tags.get(i)
                            .getX() * viewWidth - dotWidth / 2);
                } else {
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.leftMargin = (int) (tags.get(i).getX() * viewWidth)
                            - dotWidth / 2;
                }
                params.topMargin = (int) (tags.get(i).getY() * viewHeight)
                        - tagHeight / 2;

                view.setLayoutParams(params);
                addView(view);
            } else {
                view = inflate(context, R.layout.tag_voice, null);

                TextView tvVoiceUrl = (TextView) view
                        .findViewById(R.id.voiceUrl);
                tvVoiceUrl.setText(tags.get(i).getPath());
                TextView tvType = (TextView) view.findViewById(R.id.type);
                tvType.setText("2");

                ImageView ivVoice = (ImageView) view.findViewById(R.id.voice);
                ivVoice.getBackground().setAlpha(Common.EDIT_BACK_ALPHA);
                params = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = (int) (tags.get(i).getX() * viewWidth)
                        - tagVoiceHeight / 2;
                params.topMargin = (int) (tags.get(i).getY() * viewHeight)
                        - tagVoiceHeight / 2;
                view.setLayoutParams(params);
                addView(view);
            }
            // 恢复的标签同新加的一样：有id，按像素坐标记入tagList
            view.setId(++id);
            tags.get(i).setId(id);
            tags.get(i).setX(tags.get(i).getX() * viewWidth);
            tags.get(i).setY(tags.get(i).getY() * viewHeight);
            tagList.add(tags.get(i));
            tagCount++;
        }
        requestLayout();
    }

    private void onRectLongClick(int index) {
    }

    //删除标签对话框
    private void deleteDialogShow() {
        // Same deletion as the text tag dialog, but here the negative button cancels and the
        // neutral one confirms.
        Dialog alertDialog = new AlertDialog.Builder(context)
                .setMessage("您确定删除该标签吗？")
                .setNegativeButton("取消", // 按钮的文本
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                mSelectView = -1;
                                isTagMove = false;
                                mIsLongPress = false;
                            }
                        }).setNeutralButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        View selectedView = getChildAt(mSelectView);
                        deleteById(selectedView.getId());
                        removeView(selectedView);
                        // 删除标签后,重置状态
                        mSelectView = -1;
                        isTagMove = false;
                        mIsLongPress = false;
                        tagCount --;
                    }
                }).create();
        alertDialog.show();
    }
    
    /**
     * Strokes a red rounded rectangle from the down point to the current point onto mCanvas. The
     * bitmap, sized by the drag, is created only while mCanvas is null and only that call returns
     * it; later calls draw onto the same canvas and return null.
     */
    public Bitmap drawRect() {// 长按弹层的矩形框
        Bitmap tmpBitmap = null;
        if (mCanvas == null) {
            tmpBitmap = Bitmap.createBitmap((int) (currentX - startX),
                    (int) (currentY - startY), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(tmpBitmap);
        }
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(5);// 设置画笔的线条大小
        }

        // 绘制圆角矩形
        RectF rect = new RectF(startX, startY, currentX, currentY);
        mCanvas.drawRoundRect(rect, 10, 10, mPaint);

        return tmpBitmap;
    }

    //getter  and  setter

    public float getCurrentX() {
        return currentX;
    }

    public void setCurrentX(float currentX) {
        this.currentX = currentX;
    }

    public float getCurrentY() {
        return currentY;
    }

    public void setCurrentY(float currentY) {
        this.currentY = currentY;
    }

    public View getDotView() {
        return dotView;
    }

    /**
     * Only swaps the field; the new view is not added as a child here.
     */
    public void setDotView(View dotView) {
        this.dotView = dotView;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getmSelectView() {
        return mSelectView;
    }

    public void setmSelectView(int mSelectView) {
        this.mSelectView = mSelectView;
    }

    public int getDx() {
        return dx;
    }

    public void setDx(int dx) {
        this.dx = dx;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int dy) {
        this.dy = dy;
    }

    /**
     * These override View's id accessors to expose the tag id counter, so setId sets the value the
     * next tag id is incremented from.
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public FrameLayout.LayoutParams getDotParams() {
        return dotParams;
    }

    public void setDotParams(FrameLayout.LayoutParams dotParams) {
        this.dotParams = dotParams;
    }

    public ArrayList<Tag> getTagList() {
        return tagList;
    }

    /**
     * Replaces the list that getTagById, deleteById and the update methods search; tagCount is not
     * changed with it.
     */
    public void setTagList(ArrayList<Tag> tagList) {
        this.tagList = tagList;
    }

    public boolean isTagMove() {
        return isTagMove;
    }

    public void setTagMove(boolean isTagMove) {
        this.isTagMove = isTagMove;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public float getStartY() {
        return startY;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    /**
     * addTagView(List) multiplies fractional x coordinates by this value, so it has to be set
     * before that call.
     */
    public void setViewWidth(float viewWidth) {
        this.viewWidth = viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(float viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getTagCount() {
        return tagCount;
    }

    /**
     * This is the count that addTag and onImgClick compare with tagCountMax.
     */
    public void setTagCount(int tagCount) {
        this.tagCount = tagCount;
    }

    public OnAddTagViewListener getOnViewClickListener() {
        return onAddTagViewListener;
    }

    public void setOnViewClickListener(OnAddTagViewListener onAddTagViewListener) {
        this.onAddTagViewListener = onAddTagViewListener;
    }

    public onSizeChangeListener getOnSizeChangeListener() {
        return onSizeChangeListener;
    }

    public void setOnSizeChangeListener(onSizeChangeListener onSizeChangeListener) {
        this.onSizeChangeListener = onSizeChangeListener;
    }


}
