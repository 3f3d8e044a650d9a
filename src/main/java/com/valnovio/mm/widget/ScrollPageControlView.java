/*
 * Dot page indicator bound to a ScrollLayout: it takes the page count from the layout's children
 * at bind time and rebuilds its dots on every page change the layout reports. Pages are shown in
 * windows of six, with arrow icons when earlier or later windows exist.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnovio.mm.R;

public class ScrollPageControlView extends LinearLayout {

    private Context context;
    private int count;

    public void bindScrollViewGroup(final ScrollLayout scrollView) {
        // The count is read once here, when binding, and is not refreshed on page changes.
        this.count = scrollView.getChildCount();
        this.generatePageControl(scrollView.getCurrentScreenIndex());

        scrollView.setOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {
            public void OnViewChange(int currentIndex) {
                generatePageControl(currentIndex);
            }
        });
    }

    public ScrollPageControlView(Context context) {
        super(context);
        init(context);
    }

    public ScrollPageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    /**
     * 圆点模式分页控件
     *
     * @param currentIndex
     *            从0开始，默认为0
     */
    private void generatePageControl(int currentIndex) {
        this.removeAllViews();
        int pageNum = 6;
        int pageNo = currentIndex + 1;// 当前页码
        int pageSum = this.count;// 总页数
        // Views were already cleared above, so one page or none leaves the control empty.
        if (pageSum <= 1) {
            return;
        }
        // currentNum becomes the zero-based first page of the six-page window: pageNo 6 → 0,
        // pageNo 7 → 6, pageNo 12 → 6.
        int currentNum = (pageNo % pageNum == 0) ? pageNo / pageNum - 1 : pageNo
                / pageNum;
        currentNum = currentNum * pageNum;
        if (currentNum < 0) {
            currentNum = 0;
        }
        // 是否构造左侧提示图标
        if (pageNo > pageNum) {
            ImageView img = new ImageView(this.context);
            img.setImageResource(R.drawable.page_indicator_left);
            this.addView(img);
        }
        // Example: 14 pages at index 7 (pageNo 8) give window start 6, a left arrow, dots for
        // pages 7–12 with page 8 focused, and a right arrow since 14 > 12.
        for (int i = 0; i < pageNum; i++) {
            // 结束退出
            if (currentNum + i + 1 > pageSum) {
                break;
            }
            if (pageSum < 2) {
                break;
            }
            ImageView imageView = new ImageView(this.context);
            if (currentNum + i + 1 == pageNo) {//当前页高亮显示
                imageView.setImageResource(R.drawable.page_indicator_focused);
            } else {
                imageView.setImageResource(R.drawable.page_indicator);
            }
            imageView.setPadding(8, 0, 8, 0);//间隔设置
            this.addView(imageView);
        }
        // 是否构造右侧提示图标
        if (pageSum > currentNum + pageNum) {
            ImageView img = new ImageView(this.context);
            img.setImageResource(R.drawable.page_indicator_right);
            this.addView(img);
        }
    }
}
