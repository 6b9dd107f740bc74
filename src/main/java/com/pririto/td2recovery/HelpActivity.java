/*
 * Builds a scrollable recovery guide in code: numbered steps, a highlighted wait notice, a board
 * diagram loaded from assets and a community link row. onCreate appends every view to one vertical
 * column using the helpers text, add, step and preparationStep, and tr passes each Russian/English
 * pair to Lang.t. Tapping the diagram opens a full-window Dialog holding a ZoomImage that draws
 * the same decoded bitmap kept in board. The viewer field stops a second dialog from stacking
 * while one is showing, and onDestroy dismisses it. System-bar insets become padding through a
 * listener that fires once requestApplyInsets is called.
 */
package com.pririto.td2recovery;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

public final class HelpActivity extends Activity {
  /**
   * Opaque ARGB colours (alpha 0xFF), shared by the page, the viewer dialog and the helper views.
   */
  private static final int BG = 0xFF12171E, INK = 0xFFF2F4F7, MUTED = 0xFFB9C2CE, RED = 0xFFE63042;
  /**
   * board is decoded once in onCreate and reused by the zoom viewer, and it stays null if the
   * asset fails. viewer holds the latest dialog so showImage can refuse a duplicate and onDestroy
   * can dismiss it.
   */
  private Bitmap board; private Dialog viewer;
  @Override public void onCreate(Bundle state) {
    // Bar colours match BG so the page reads as one surface edge to edge.
    super.onCreate(state); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    // The inset listener is only installed here. It first runs when requestApplyInsets is called
    // at the end of onCreate.
    FrameLayout root=new FrameLayout(this); root.setBackgroundColor(BG); insets(root);
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in these LayoutParams.
    ScrollView scroll=new ScrollView(this); root.addView(scroll, new FrameLayout.LayoutParams(-1,-1));
    // The wrapper wraps its content height so the ScrollView can scroll, and its full width gives
    // the capped column room to be centred.
    FrameLayout center=new FrameLayout(this); scroll.addView(center, new FrameLayout.LayoutParams(-1,-2));
    // Content column is capped at 700dp wide and centered
    LinearLayout c=new LinearLayout(this){@Override protected void onMeasure(int w,int h){super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(w),dp(700)),MeasureSpec.EXACTLY),h);}};
    // With CENTER_HORIZONTAL, a 1000dp-wide screen gets a 700dp column with 150dp on each side.
    c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(20),dp(18),dp(20),dp(26)); center.addView(c,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL));
    LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
    // Weight 1 with zero width lets the title take all space left by the 48dp close button.
    head.addView(text(tr("Инструкция","Instructions"),24,INK),new LinearLayout.LayoutParams(0,-2,1));
    Button close=closeButton(); close.setOnClickListener(v->finish()); head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48))); c.addView(head);
    step(c,"01",tr("Выберите прошивку","Select firmware"),tr("Выберите собственный полный BIN размером 1 МиБ или «TD2 Оригинал · V20.45». Второй готовый образ — «TD2 USB Hybrid · тестовая» — для проверки USB с доработанной оболочкой X‑431. Для EDIAG Plus используйте собственный полный BIN.","Select your own full 1 MiB BIN or “TD2 Original · V20.45”. The second preset, “TD2 USB Hybrid · Test”, is for USB testing with the modified X‑431 shell. For EDIAG Plus, use your adapter’s own full BIN."));
    step(c,"02",tr("Режим восстановления","Recovery mode"),tr("Если уже показано «Прибор в режиме восстановления», ничего замыкать не нужно — переходите к записи. Порядок ниже относится к плате TVCI-3 CORE V2.0 на схеме.","If “Adapter in recovery mode” is already displayed, do not apply a jumper — proceed to writing. The steps below apply to the pictured TVCI-3 CORE V2.0 board."));
    // A general jumper warning sits between the step 02 heading and the numbered preparation
    // items.
    add(c,text(tr("Перемычка стирает прошивку. Соединяйте TP15 (стрелка RESET) только с 3,3 В этой же платы — не с GND. Не подавайте на TP15 5 или 12 В.","The jumper erases firmware. Connect TP15 (the RESET arrow) only to the same board’s 3.3 V point, not GND. Never apply 5 V or 12 V to TP15."),14,INK),12);
    preparationStep(c,"1",tr("Отключите от прибора USB и внешнее питание.","Disconnect USB and external power from the adapter."));
    preparationStep(c,"2",tr("Установите перемычку между TP15 и 3,3 В по схеме ниже.","Place the jumper between TP15 and 3.3 V as shown below."));
    preparationStep(c,"3",tr("Подайте питание и держите перемычку 3–4 секунды. На проверенном TD2 хватило USB/OTG; при необходимости подключите 12 В только к штатному разъёму питания прибора.","Apply power and keep the jumper connected for 3–4 seconds. USB/OTG power was sufficient on the tested TD2; if needed, supply 12 V only through the adapter’s normal power connector."));
    // Item 4 is built by hand instead of with preparationStep so it can get its own id, medium
    // typeface, padding and warning frame.
    TextView removal=text(tr("4   СНИМИТЕ ПЕРЕМЫЧКУ, НО ОСТАВЬТЕ ПИТАНИЕ ЕЩЁ МИНИМУМ НА 15 СЕКУНД.\n\nЕсли питание идёт по USB, не выдёргивайте кабель. Эти 15 секунд нужны после снятия перемычки для завершения стирания.","4   REMOVE THE JUMPER, BUT KEEP POWER CONNECTED FOR AT LEAST 15 MORE SECONDS.\n\nIf powered by USB, do not unplug the cable. Wait these 15 seconds after removing the jumper so erasing can finish."),14,INK);
    removal.setId(R.id.erase_wait_notice); removal.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); removal.setPadding(dp(14),dp(12),dp(14),dp(12));
    // A dark fill with a 1dp red stroke sets the mandatory wait apart from the muted items around
    // it.
    GradientDrawable removalBackground=new GradientDrawable(); removalBackground.setColor(0xFF30212A); removalBackground.setCornerRadius(dp(4)); removalBackground.setStroke(dp(1),RED); removal.setBackground(removalBackground); add(c,removal,14);
    preparationStep(c,"5",tr("Только после ожидания полностью отключите питание, включая USB. Снова подключите питание и USB/OTG уже БЕЗ перемычки.","Only after waiting, disconnect all power, including USB. Reconnect power and USB/OTG with the jumper REMOVED."));
    preparationStep(c,"6",tr("Дождитесь статуса «Прибор в режиме восстановления». Если его нет, проверьте OTG, кабель передачи данных и питание; не повторяйте стирание вслепую.","Wait for “Adapter in recovery mode”. If it does not appear, check OTG, the data cable and power; do not blindly repeat erasing."));
    add(c,text(tr("Схема платы","Board reference"),17,INK),22);
    add(c,text(tr("TVCI-3 CORE V2.0. На другой ревизии расположение точек может отличаться. Контакты J-Link для этого приложения не нужны.","TVCI-3 CORE V2.0. Other revisions may use different points. This app does not require the J-Link connections."),13,MUTED),8);
    // Try-with-resources closes the stream. Any exception, such as a missing asset, is swallowed
    // and leaves board null, and decodeStream can also return null for undecodable data.
    try(InputStream in=getAssets().open("guide/pcb-guide.webp")){board=BitmapFactory.decodeStream(in);}catch(Exception ignored){}
    // Only a decoded bitmap gets the tappable image and its hint. Otherwise a red error line takes
    // its place, and showImage stays unreachable from here.
    if(board!=null){ImageView image=new ImageView(this); image.setId(R.id.board_guide); image.setImageBitmap(board); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(tr("Схема платы. Нажмите для увеличения","Board diagram. Tap to enlarge")); image.setOnClickListener(v->showImage()); add(c,image,12); add(c,text(tr("Нажмите на схему, чтобы увеличить","Tap the diagram to enlarge"),12,MUTED),8);} else add(c,text(tr("Не удалось открыть схему платы","Unable to open the board diagram"),14,RED),12);
    step(c,"03",tr("Запишите образ","Write the image"),tr("Нажмите «Восстановить прошивку» → «Записать» и разрешите доступ к USB, если Android его запросит. Разрешение запрашивается при запуске записи, а не при подключении кабеля. Дождитесь завершения записи И проверки; питание и кабель должны оставаться подключёнными.","Tap Restore firmware → Write and grant USB access if Android asks. Permission is requested when starting the write, not when connecting the cable. Wait for BOTH writing and verification to finish; keep power and the cable connected."));
    step(c,"04",tr("Проверьте прибор","Check the adapter"),tr("Отключите и снова подайте питание. Сопрягите прибор в Bluetooth Android и нажмите «Проверить прибор». Появятся серийный номер, версии ПО и напряжение. Полная информация открывается кнопкой «Подробнее о приборе».","Power-cycle the adapter. Pair it in Android Bluetooth settings and tap Check adapter. The app will read the serial number, software versions and voltage. Tap Adapter details for the full information."));
    addCommunityCredit(c);
    setContentView(root); root.requestApplyInsets();}
  /**
   * Appends a 1dp divider and then a 48dp-minimum clickable row: an icon tile followed by a label
   * that opens the website.
   */
  private void addCommunityCredit(LinearLayout c){
    View rule=new View(this); rule.setBackgroundColor(0xFF303946);
    LinearLayout.LayoutParams ruleParams=new LinearLayout.LayoutParams(-1,dp(1)); ruleParams.topMargin=dp(28); c.addView(rule,ruleParams);
    LinearLayout link=new LinearLayout(this); link.setGravity(Gravity.CENTER_VERTICAL); link.setId(R.id.community_link);
    link.setMinimumHeight(dp(48)); link.setClickable(true); link.setFocusable(true);
    link.setContentDescription(tr("Открыть binunlock.com","Open binunlock.com"));
    // The ripple has no content layer and uses a white mask, so only the translucent red ripple is
    // drawn over the row's full bounds.
    link.setForeground(new RippleDrawable(ColorStateList.valueOf(0x44E63042),null,new ColorDrawable(0xFFFFFFFF)));
    link.setOnClickListener(v->{
      // If no app can handle ACTION_VIEW, the exception is caught and a long toast is shown
      // instead of crashing.
      try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://binunlock.com")));}
      catch(ActivityNotFoundException ignored){Toast.makeText(this,tr("Для открытия сайта нужен браузер","A browser is required to open the website"),Toast.LENGTH_LONG).show();}
    });
    FrameLayout icon=new FrameLayout(this);
    GradientDrawable iconBackground=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF535D69,0xFF202630});
    iconBackground.setCornerRadius(dp(7)); iconBackground.setStroke(dp(1),0xFF697481); icon.setBackground(iconBackground);
    ImageView mark=new ImageView(this); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // If the icon fails to load, the ImageView is left empty and the rest of the row still shows.
    try(InputStream asset=getAssets().open("guide/binunlock-mini.png")){mark.setImageBitmap(BitmapFactory.decodeStream(asset));}
    catch(Exception ignored){}
    mark.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.addView(mark,new FrameLayout.LayoutParams(dp(26),dp(26),Gravity.CENTER));
    link.addView(icon,new LinearLayout.LayoutParams(dp(38),dp(38)));
    TextView label=text(tr("Создано благодаря сообществу BinUnlock","Made possible by the BinUnlock community"),13,0xFFB1BECB);
    label.setId(R.id.community_credit); label.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL)); label.setLetterSpacing(0.015f); label.setGravity(Gravity.CENTER_VERTICAL);
    label.setMinHeight(dp(38)); label.setPadding(dp(12),dp(8),dp(12),dp(8));
    GradientDrawable labelBackground=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF1C232C,0xFF131922});
    labelBackground.setCornerRadius(dp(7)); labelBackground.setStroke(dp(1),0xFF475360); label.setBackground(labelBackground);
    // The label's zero width with weight 1 fills what remains after the 38dp icon and the 10dp
    // gap.
    LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(0,-2,1); labelParams.leftMargin=dp(10); link.addView(label,labelParams);
    add(c,link,18);
  }
  /**
   * Returns at once when there is no bitmap or a dialog is already visible. A dismissed dialog is
   * simply replaced by a new one.
   */
  private void showImage(){if(board==null||(viewer!=null&&viewer.isShowing())) return;
    // A NoActionBar Material theme with the same inset handling as the main page gives a bare
    // full-screen container.
    viewer=new Dialog(this,android.R.style.Theme_Material_NoActionBar); FrameLayout root=new FrameLayout(this); root.setBackgroundColor(BG); insets(root);
    LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); root.addView(c,new FrameLayout.LayoutParams(-1,-1));
    LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(16),dp(8),dp(8),0);
    head.addView(text(tr("Схема подключения","Connection reference"),16,INK),new LinearLayout.LayoutParams(0,-2,1));
    // Dismissing leaves viewer set but not showing, so the next tap builds a fresh dialog.
    Button close=closeButton(); close.setId(R.id.close_image); close.setOnClickListener(v->viewer.dismiss()); head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48))); c.addView(head);
    // Zero height with weight 1 gives the zoom view all space between the header and the hint.
    c.addView(new ZoomImage(board),new LinearLayout.LayoutParams(-1,0,1));
    TextView hint=text(tr("Два пальца — масштаб · перетаскивание — перемещение","Pinch to zoom · drag to move"),12,MUTED); hint.setPadding(dp(16),dp(8),dp(16),dp(16)); c.addView(hint);
    // setLayout is called after show so the dialog window is stretched to full width and height.
    // requestApplyInsets then pads root clear of the bars.
    viewer.setContentView(root); Window w=viewer.getWindow(); w.setStatusBarColor(BG); w.setNavigationBarColor(BG); viewer.show(); w.setLayout(-1,-1); root.requestApplyInsets(); }
  /**
   * Dismissing here keeps the dialog's window from outliving the activity.
   */
  @Override protected void onDestroy(){if(viewer!=null)viewer.dismiss(); super.onDestroy();}
  /**
   * Draws the bitmap at offset (x,y) with scale base*zoom. Pinch and double tap change zoom around
   * a focal point, drags change the offset, and constrain keeps the result in bounds after each
   * change.
   */
  private final class ZoomImage extends View {
    private final Bitmap bitmap; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * base fits the whole bitmap in the view, zoom is the user multiplier kept in 1..6, and x,y
     * are the image's top-left corner in view pixels.
     */
    private final ScaleGestureDetector pinch; private final GestureDetector gestures; private float base=1,zoom=1,x,y;
    ZoomImage(Bitmap image){super(HelpActivity.this); bitmap=image; setContentDescription(tr("Увеличиваемая схема платы","Zoomable board diagram"));
      // Each pinch update multiplies the current zoom by the incremental factor around the
      // fingers' focal point.
      pinch=new ScaleGestureDetector(HelpActivity.this,new ScaleGestureDetector.SimpleOnScaleGestureListener(){@Override public boolean onScale(ScaleGestureDetector d){scale(zoom*d.getScaleFactor(),d.getFocusX(),d.getFocusY());return true;}});
      // onDown must return true or GestureDetector ignores the rest of the gesture. Drags are
      // skipped while a pinch runs, and the scroll distance is subtracted so the image follows the
      // finger. A double tap resets to 1 when zoom is above 1.1, otherwise it jumps to 3.
      gestures=new GestureDetector(HelpActivity.this,new GestureDetector.SimpleOnGestureListener(){@Override public boolean onDown(MotionEvent e){return true;} @Override public boolean onScroll(MotionEvent a,MotionEvent b,float dx,float dy){if(!pinch.isInProgress()){x-=dx;y-=dy;constrain();invalidate();}return true;} @Override public boolean onDoubleTap(MotionEvent e){scale(zoom>1.1f?1:3,e.getX(),e.getY());return true;} @Override public boolean onSingleTapUp(MotionEvent e){performClick();return true;}});}
    /**
     * Example: a 1080x1800 view and a 2000x1500 bitmap give base=min(0.54,1.2)=0.54, so the drawn
     * size is 1080x810. With zoom reset to 1, constrain centres it at y=(1800-810)/2=495.
     */
    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){base=Math.min(w/(float)bitmap.getWidth(),h/(float)bitmap.getHeight()); zoom=1; constrain();}
    /**
     * The new zoom is clamped to 1..6, and the offset is rescaled so the point under (fx,fy) stays
     * put. Example: zoom 1→2 at fx=500 with x=0 gives x=500-500*2=-500.
     */
    private void scale(float value,float fx,float fy){float next=Math.max(1,Math.min(6,value)),ratio=next/zoom; x=fx-(fx-x)*ratio; y=fy-(fy-y)*ratio; zoom=next; constrain(); invalidate();}
    // Centers the image when smaller than the view, otherwise keeps its edges inside the view
    private void constrain(){float w=bitmap.getWidth()*base*zoom,h=bitmap.getHeight()*base*zoom; x=w<=getWidth()?(getWidth()-w)/2:Math.max(getWidth()-w,Math.min(0,x)); y=h<=getHeight()?(getHeight()-h)/2:Math.max(getHeight()-h,Math.min(0,y));}
    /**
     * Translating before scaling keeps x,y in screen pixels while the bitmap itself is drawn at
     * its own origin.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); canvas.save(); canvas.translate(x,y); canvas.scale(base*zoom,base*zoom); canvas.drawBitmap(bitmap,0,0,paint); canvas.restore();}
    /**
     * Both detectors see every event, and returning true keeps the view receiving the whole
     * gesture stream.
     */
    @Override public boolean onTouchEvent(MotionEvent event){pinch.onTouchEvent(event); gestures.onTouchEvent(event); return true;}
    /**
     * Single taps are routed here through onSingleTapUp, so accessibility click handling stays
     * consistent with touch.
     */
    @Override public boolean performClick(){super.performClick(); return true;} }
  /**
   * Step headings get a 22dp top gap and their body text a 9dp gap, so each body visually joins
   * its heading.
   */
  private void step(LinearLayout c,String n,String title,String body){add(c,text(n+"   "+title,17,INK),22); add(c,text(body,14,MUTED),9);}
  private void preparationStep(LinearLayout c,String marker,String body){add(c,text(marker+"   "+body,14,MUTED),12);}
  /**
   * A transparent button with a large × glyph, labelled for screen readers through tr.
   */
  private Button closeButton(){Button b=new Button(this); b.setText("×"); b.setTextSize(26); b.setTextColor(INK); b.setBackgroundColor(Color.TRANSPARENT); b.setContentDescription(tr("Закрыть","Close")); return b;}
  /**
   * Adds 3dp of extra spacing between lines on top of the font's normal spacing.
   */
  private TextView text(String value,int sp,int color){TextView t=new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setLineSpacing(dp(3),1); return t;}
  /**
   * Every added view is full width with wrapped height, and top is a margin in dp.
   */
  private void add(LinearLayout c,View view,int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(top); c.addView(view,p);}
  /**
   * The view takes the system-window insets as padding and consumes them, so its children are laid
   * out inside the bars and are not padded again.
   */
  private void insets(View view){view.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets();});}
  /**
   * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 700dp at density
   * 2.625 gives 1837.5+0.5, which becomes 1838.
   */
  private int dp(float value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}
  private String tr(String ru,String en){return Lang.t(this,ru,en);}
}
