/*
 * Shows a PDF page by page, with an optional watermark, after loading it through the native
 * FCNativeInterface. onCreate reads the intent, builds the watermark, sets the native renderer to
 * the screen DPI and loads the file. If the load returns -4 it asks for a password and retries. A
 * positive load result is the page count, which setupViews passes to the pager adapter, seek bar
 * and page label. The page-change and seek-bar listeners keep the label, seek bar and pager in
 * step, and onDestroy releases the page views before unloading the native document.
 */
package jp.co.obranix.finalcode.reader.fc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.obranix.finalcode.reader.R;
import jp.co.obranix.finalcode.reader.pdf.PDFViewPager;
import jp.co.obranix.finalcode.reader.pdf.WatermarkView;

import app.reader.util.ReaderUtils;
import pdfview.PdfView;

public class FCPDFActivity extends Activity  {

    /**
     * Page count from the successful native load; the adapter, the seek bar maximum and every
     * "n/total" label read it.
     */
    private int pageCount;
    private LinearLayout titleBar = null;
    private TextView pageText = null;
    private SeekBar seekBar = null;
    /**
     * Stays null until setupViews runs, which happens only after a successful load, so onDestroy
     * must check it.
     */
    private PDFViewPager viewPager = null;
    private WatermarkView watermarkView = null;

    /**
     * A confirmed single tap toggles the overlay controls. Returning false from onSingleTapUp
     * leaves that event unconsumed.
     */
    private class PdfGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int visible;
            // The controls are hidden only when all three show; in any mixed state all become
            // visible. They start INVISIBLE, so the first tap shows them.
            if (titleBar.isShown() && pageText.isShown() && seekBar.isShown()) {
                visible = View.INVISIBLE;
            } else {
                visible = View.VISIBLE;
            }
            titleBar.setVisibility(visible);
            pageText.setVisibility(visible);
            seekBar.setVisibility(visible);

            return true;
        }

        // 長押しの処理を無効化する
        @Override
        public void onLongPress(MotionEvent e) {
            return;
        }
    }

    /**
     * Runs on every page change, whether from a swipe or from the seek bar, and updates the
     * zero-based label and seek position.
     */
    private class PdfPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            pageText.setText(String.format("%d/%d", position + 1, pageCount));
            // The seek bar's onProgressChanged also fires here with fromUser false and writes the
            // same label again.
            seekBar.setProgress(position);
        }

    }

    /**
     * While dragging, only the label follows the thumb. The pager jumps once, when the thumb is
     * released.
     */
    private class PdfSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            pageText.setText(String.format("%d/%d", progress + 1, pageCount));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Passing false jumps straight to the page with no smooth scroll. Dragging from page 1
            // to page 40, for example, skips the pages between.
            viewPager.setCurrentItem(seekBar.getProgress(), false);
        }
    }

    /**
     * Builds each page as a PdfView on demand. The pager's own offscreen limit decides how many
     * exist at once.
     */
    private class PdfPageAdapter extends androidx.viewpager.widget.PagerAdapter {
        private int pageCount;

        public PdfPageAdapter(int pageCount) {
            this.pageCount = pageCount;
        }

        /**
         * Each destroyed page releases its PdfView before it leaves the container. onDestroy
         * releases the pages still attached with true.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((PdfView)object).release(false);
            container.removeView((PdfView) object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed, so pages are rebuilt on
            // any data-set change.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager position is used unchanged as the native page number, so page 1 of the
            // document is position 0.
            PdfView v = new PdfView(FCPDFActivity.this);
            v.setTag(position);
            v.setPDFPageNumber(position);
            v.setBackgroundColor(0xffc7c7cc);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    // 透かしテキストを取得する
    private String[] getWatermarkTexts(String strArg_ContentsFlag, String strArg_FileName, String strArg_IpAddr, String strArg_Char)
    {
        // Each bit of the flag adds one line, in fixed order. For example "5" (bits 1 and 4) gives
        // the user address followed by the file name, and "0" gives an empty array.
        ArrayList<String> ListArgString = new ArrayList<String>();
        // A null or non-numeric flag throws NumberFormatException here; onCreate catches it and
        // closes the viewer.
        int intWmFlag = Integer.parseInt(strArg_ContentsFlag);

        // ユーザーアドレス表示
        if ((intWmFlag & 1) == 1) {
            ListArgString.add(ReaderUtils.getUserAddress(getApplicationContext()));
        }

        // 日時
        if ((intWmFlag & 2) == 2) {
            ListArgString.add(ReaderUtils.getCurrentDateTime(getApplicationContext()));
        }

        // ファイル名
        if ((intWmFlag & 4) == 4) {
            ListArgString.add(strArg_FileName);
        }

        // 端末機種
        if ((intWmFlag & 8) == 8) {
            ListArgString.add(Build.MODEL);
        }

        // IPアドレス
        if ((intWmFlag & 0x10) == 0x10) {
            // The live address is used only on Wi-Fi. Otherwise the address passed in the intent
            // is shown.
            if (ReaderUtils.isWifiConnected(getApplicationContext()))
            {
                // リアルタイムでIPアドレス取得
                ListArgString.add(ReaderUtils.getLocalIpAddress());
            }
            else
            {
                ListArgString.add(strArg_IpAddr);
            }
        }

        // 任意文字
        if ((intWmFlag & 0x20) == 0x20) {
            ListArgString.add(strArg_Char);
        }

        // 空文字を削除
        ListArgString.removeAll(Collections.singleton(""));

        // Empty lines have already been dropped, so the array may be shorter than the number of
        // set bits.
        return ListArgString.toArray(new String[ListArgString.size()]);
    }

    /**
     * Must run after pageCount is set from the load result, because the adapter and the seek bar
     * range depend on it.
     */
    private void setupViews() {
        viewPager = findViewById(R.id.view_pager);
        PdfPageAdapter pdfPageAdapter = new PdfPageAdapter(pageCount);
        viewPager.setAdapter(pdfPageAdapter);
        viewPager.setOnPageChangeListener(new PdfPageChangeListener());
        viewPager.setGestureDetector(new GestureDetector(this, new PdfGestureListener()));
        viewPager.setPageMargin(15);

        pageText = findViewById(R.id.page);
        pageText.setText(String.format("%d/%d", 1, pageCount));
        pageText.setVisibility(View.INVISIBLE);

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setProgress(0);
        // Progress covers 0 to pageCount-1, matching pager positions. With 10 pages, progress 9
        // shows "10/10".
        seekBar.setMax(pageCount - 1);
        seekBar.setOnSeekBarChangeListener(new PdfSeekBarListener());
        seekBar.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK to the caller. The title-bar back text only calls finish.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // インテントから引数を取得
        Intent intent = getIntent();
        final String authorMessage = intent.getStringExtra("AUTHOR_MESAGE");
        final String origName = intent.getStringExtra("ORIG_NAME");
        // Missing extras default to false or null. With no type flag set, loadPDF is used.
        final boolean isPdf = intent.getBooleanExtra("IS_PDF", false);
        final String src = intent.getStringExtra("SRC");
        final boolean isAesPdf = intent.getBooleanExtra("IS_AES_PDF", false);
        final boolean isWmPdf = intent.getBooleanExtra("IS_WM_PDF", false);
        final boolean isTdePdf = intent.getBooleanExtra("IS_TDE_PDF", false);

        final String WmContent;
        final String WmCharacter;
        final String WmColor;
        final String WmAddr;

        setContentView(R.layout.pdfview_activity);
        if (origName != null && !origName.isEmpty()) {
            TextView center_title = findViewById(R.id.center_title);
            center_title.setText(origName);
        }
        TextView left_back_text_menu = findViewById(R.id.left_back_text_menu);
        // 戻るボタン
        int strResId = intent.getIntExtra("BACK_TITLE", R.string.NAVI_FILE_LIST_TITLE);
        // 戻るボタンのテキストを設定
        left_back_text_menu.setText(strResId);
        // 戻るボタンをタップした時の処理
        left_back_text_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        titleBar = findViewById(R.id.title_bar_layout);
        titleBar.setVisibility(View.INVISIBLE);

        watermarkView = findViewById(R.id.watermark);
        // Without the flag, the watermark view is hidden and no WM_ extras are read.
        if (isWmPdf) {
            WmContent = intent.getStringExtra("WM_CONTENT");
            WmCharacter = intent.getStringExtra("WM_CHARACTER");
            WmColor = intent.getStringExtra("WM_COLOR");
            WmAddr = intent.getStringExtra("WM_ADDR");
            String[] strContent;
            try {
                strContent = getWatermarkTexts(WmContent, origName, WmAddr, WmCharacter);
                watermarkView.setContent(strContent);

            } catch (Exception ex) {
                // Any failure while building the watermark closes the viewer, so the document is
                // never shown without its watermark.
                finish();
                return;
            }
            // Reached only when the content was built. Otherwise the return above ends onCreate.
            watermarkView.setColor(WmColor);
        } else {
            watermarkView.setVisibility(View.INVISIBLE);
        }

        // 画面のDPIでPDFを初期化
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(dm);
        // Screen DPI is truncated to whole numbers before the native init, which runs before any
        // load call (403.4 becomes 403).
        FCNativeInterface.initPDF((int) dm.xdpi, (int) dm.ydpi);

        int ret;
        // Flags are checked in this order, so if IS_PDF and IS_AES_PDF are both true, loadPDFFile
        // wins.
        if (isPdf) {
            ret = FCNativeInterface.loadPDFFile(src, null);
        } else if (isAesPdf) {
            ret = FCNativeInterface.loadCustomPDF(src, null);
        } else if (isTdePdf) {
            ret = FCNativeInterface.loadTDEPDF(src, null);
        } else {
            ret = FCNativeInterface.loadPDF(src, null);
        }
        // -4 is the one result that opens the password prompt; any other result below 1 closes the
        // viewer at once.
        if (ret == -4) {
            // パスワード入力画面
            final EditText textPassword = new EditText(this);
            textPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new AlertDialog.Builder(this)
                    .setView(textPassword)
                    .setTitle(getString(R.string.ENTER_PASSWORD))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = textPassword.getText().toString();
                            int ret;
                            if (isPdf) {
                                // Retry after the password prompt, through the same loader as the
                                // first load.
                                ret = FCNativeInterface.loadPDFFile(src, password);
                            } else if (isAesPdf) {
                                ret = FCNativeInterface.loadCustomPDF(src, password);
                            } else if (isTdePdf) {
                                ret = FCNativeInterface.loadTDEPDF(src, password);
                            } else  {
                                ret = FCNativeInterface.loadPDF(src, password);
                            }
                            // A wrong password again returns below 1, including -4, and closes the
                            // viewer with no second prompt.
                            if (ret < 1) {
                                finish();
                                return;
                            }
                            // 作成者メッセージ
                            if ((authorMessage != null) && (!authorMessage.isEmpty())) {
                                ReaderUtils.showFormattedAlert(FCPDFActivity.this, R.string.IDMSG_EXEC_023, authorMessage);
                            }
                            // The retry's page count replaces the failed first result before the
                            // views are built.
                            pageCount = ret;
                            setupViews();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    // ハードウェアキーのリスナ
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                                setResult(RESULT_OK);
                                finish();
                                return true;
                            }
                            return false;
                        }
                    })
                    .show();
            // Returning here defers setupViews to the dialog's OK handler, since the page count is
            // not known yet.
            return;
        } else if (ret < 1) {
            finish();
            return;
        } else if ((authorMessage != null) && (!authorMessage.isEmpty())) {
            // 作成者メッセージ
            ReaderUtils.showFormattedAlert(FCPDFActivity.this, R.string.IDMSG_EXEC_023, authorMessage);
        }
        pageCount = ret;
        setupViews();
    }

    @Override
    public void onDestroy() {
        // Every pager child is cast to PdfView, because the adapter adds only PdfViews.
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                PdfView v = (PdfView) viewPager.getChildAt(i);
                v.release(true);
            }
        }
        // Called even if the load failed or the dialog was cancelled, so the native side is always
        // asked to unload.
        FCNativeInterface.unloadPDF();
        super.onDestroy();
    }
}
