/*
 * Drives a landscape, full-screen screen that shows readings either as a list of grouped values or
 * as graphs, and turns between the two areas with a flip animation. onCreate reads the screen size
 * first, because optFont and the row height depend on it. It then builds list rows and graph
 * categories in createContents before DeviceManager gets the shared Repository and handler, and
 * before readyFlip wires listeners onto the list built there. Repository messages reach update
 * through the handler. While isFlipping_ is set, clicks and updates are skipped.
 */
package jp.co.dorsazo.KEW6305;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.dorsazo.KEW6305.device.DeviceManager;
import jp.co.dorsazo.KEW6305.graph.GraphViewer;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesCategory;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesGroup;
import jp.co.dorsazo.KEW6305.graph.series.GraphSeriesProvider;
import jp.co.dorsazo.KEW6305.model.IntegGroup;
import jp.co.dorsazo.KEW6305.model.MeasGroup;
import jp.co.dorsazo.KEW6305.model.MeasItem;
import jp.co.dorsazo.KEW6305.model.MeasListItem;
import jp.co.dorsazo.KEW6305.repository.CSVRecord;
import jp.co.dorsazo.KEW6305.repository.Repository;

/**
 * Listens both for list item clicks and for clicks on the return area, and both lead to flip.
 */
public class KEWSmart6305Activity extends Activity  implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * List adapter holding one row per measurement group, in the order createContents adds them.
     */
    private MeasArrayAdapter			mesary_;
    /**
     * Created once by getRepository and shared by the adapter, the graph viewer, DeviceManager and
     * update.
     */
    private Repository					repo_;
	private LinearLayout				graphViewArea_;
    private GraphViewer					graphViewer_;
	private LinearLayout				valuesViewArea_;
	private ListView					valuesViewer_;
	/**
	 * Accelerating curve for the outgoing half of a flip, decelerating one for the incoming half.
	 */
	private Interpolator				accelerator_ = new AccelerateInterpolator();
    private Interpolator				decelerator_ = new DecelerateInterpolator();
    private DeviceManager				devmgr_;
    /**
     * True from the start of a flip until its last animation ends; it is read and written only
     * through the synchronized accessors.
     */
    private boolean						isFlipping_;
    private Handler						hdr_;
    private TextView					etimeView_;
    /**
     * Static screen metrics that onCreate must set before either optFont helper runs, since both
     * divide by them.
     */
    private static int					width_;
    /**
     * One eleventh of the screen height, used as the adapter's row height and for the header
     * minimum heights.
     */
    private static int					rowHeight_;
    private static int					height_;
    private static ProgressDialog		prgdlg_;
    /**
     * Holds one of OS_2x, OS_3x or OS_4x, picked by API level in onCreate. Only the OS_2x
     * comparison changes behaviour here, selecting translate animations in flip and skipping the
     * initial graph rotation.
     */
    private static int					os;
    /**
     * Scaled density of the display. optFont divides by it to turn the pixel size from getTextSize
     * into the scaled units setTextSize(float) expects. It stays 1.0 until onCreate sets it.
     */
    private static float				osSize=1.0f;
    public static int					OS_2x=0;
    public static int					OS_3x=1;
    public static int					OS_4x=2;
    public static int					getOS() {return os;}
    public static float					getOsSize() {return osSize;}
	/**
	 * Rescales the text so its current string fits one fifth of the screen width and one eleventh
	 * of its height, keeping the smaller factor. Example: with width_ 1280 and height_ 720, the
	 * integer divisions give 256 and 65. A string 128 px wide and 26 px tall gives factors 2.0 and
	 * 2.5, so a 20 px font becomes 40 px, passed as 40 / osSize.
	 */
	@SuppressLint("NewApi")
	public static void   			    optFont(TextView	v){
		float	size=v.getTextSize();
		TextPaint 			p=v.getPaint();
		Paint.FontMetrics 	m=p.getFontMetrics();
		float 				cpx=p.measureText(v.getText().toString());
		float 				cpy=m.bottom-m.top;
		float				fppcpx=width_  / 5/cpx;
		float				fppcpy=height_ / 11/cpy;

		if (fppcpx < fppcpy) {
			cpx=fppcpx;
		} else {
			cpx=fppcpy;
		}
		v.setTextSize(size * cpx / getOsSize());
	}
	/**
	 * Sizes a view by its layout weight rather than its text. The width share is width_ times the
	 * weight over wmax/asp, and the font scales until as many zeros as the weight fit that share,
	 * capped by one eleventh of the height. Example: weight 10, width_ 1280, wmax 42, asp 0.75
	 * gives 12800 / 56 ≈ 228.6 px. If ten zeros measure 114.3 px, the factor is 2.0.
	 */
	public static void optFont(TextView v, float wmax, float asp) {
		float				size=v.getTextSize();
		TextPaint 			p=v.getPaint();
		Paint.FontMetrics	m=p.getFontMetrics();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
		float	wf=lp.weight;
		// A weight of zero is treated as one, so the share is never zero and at least one digit is
		// measured.
		if(wf==0) wf=1;
		float wi=width_ * wf  / (wmax/asp);
		String metrixstr="00000000000000000000000000000000";
		// The weight is truncated for the digit count, so a weight of 2.5 measures two zeros.
		metrixstr=metrixstr.substring(0,(int)wf);
		float 				cpx=p.measureText(metrixstr);
		float 				cpy=m.bottom-m.top;
		float				fppcpx=wi / cpx;
		float				fppcpy=height_ / 11 / cpy;
		float cp=0;
		if (fppcpx < fppcpy) {
			cp=fppcpx;
		} else {
			cp=fppcpy;
		}
		v.setTextSize(size * cp / getOsSize());
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    // Window features have to be requested before setContentView installs the layout.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.main);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager wm=(WindowManager) getSystemService(WINDOW_SERVICE);
        Display dp=wm.getDefaultDisplay();

        // First reading of the display size. rowHeight_ is taken from it before the API branch may
        // replace width_ and height_.
        width_=dp.getWidth();
        height_=dp.getHeight();
        rowHeight_=height_/11;
        // OS_2x (below HONEYCOMB) makes flip use the translate animation; the others use rotationY.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
        	os=OS_2x;
        }else if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
        	// Above HONEYCOMB_MR2 the size is read again with getSize into the same fields.
        	os=OS_4x;
            Point outSize=new Point();
            dp.getSize(outSize);
            width_  = outSize.x;
            height_ = outSize.y;
        }else
        	os=OS_3x;
            // The else governs only the assignment of os, so these metrics lines run at every API
            // level and osSize is set before any optFont call.
            DisplayMetrics outMetrics=new DisplayMetrics();
            dp.getMetrics(outMetrics);
            osSize=outMetrics.scaledDensity;
	    TextView v;
	    etimeView_=(TextView)findViewById(R.id.l_etime);
	    // Placeholder shown until update writes the elapsed time of the newest record.
	    etimeView_.setText("00000:00:00");

	    v=(TextView)findViewById(R.id.l_appname);
        // Sized from its own text, unlike the weight-based calls below.
        optFont(v);

	    LinearLayout l;
	    l=(LinearLayout)findViewById(R.id.linearLayout1);
	    // Header rows get minimum heights of 1.5 rows and 0.75 rows.
	    l.setMinimumHeight((int)(rowHeight_ * 1.5));
	    l=(LinearLayout)findViewById(R.id.linearLayout3);
	    l.setMinimumHeight((int)(rowHeight_ * 0.75));

	    v=(TextView)findViewById(R.id.l_dmy1);
	    // A smaller asp shrinks the width share: with wmax 42, asp 1.0 divides by 42, 0.75 by 56
	    // and 0.5 by 84.
	    optFont(v,42.0f,1.0f);
	    v=(TextView)findViewById(R.id.l_CH1);
	    optFont(v,42.0f,0.75f);
	    v=(TextView)findViewById(R.id.l_CH2);
	    optFont(v,42.0f,0.75f);
	    v=(TextView)findViewById(R.id.l_CH3);
	    optFont(v,42.0f,0.75f);
	    v=(TextView)findViewById(R.id.l_dmy2);
	    optFont(v,42.0f,1.0f);
	    v=(TextView)findViewById(R.id.l_etimecaption);
	    optFont(v,42.0f,0.5f);
	    v=(TextView)findViewById(R.id.l_etime);
	    optFont(v,42.0f,0.5f);
	    v=(TextView)findViewById(R.id.l_etimecaption);
        // The caption text is set after sizing. The weight-based optFont measures zeros, not the
        // text, so this order leaves the size unchanged.
        v.setText("TIME:");

	    // createContents has to come before readyFlip, which sets a listener on the list view
	    // found there. getRepository here returns the instance created during createContents.
	    createContents();
	    devmgr_=new DeviceManager(this, getRepository(), getHandler());
	    readyFlip();

        // Asks for fine location. The returned result is not used.
        CheckPermission.isPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Created lazily on the first call, which comes from onCreate, so it runs on the UI thread's
     * looper. Repository.MSG_UPDATE triggers update. Anything thrown there is swallowed so a failed
     * refresh does not reach the looper.
     */
    private Handler getHandler(){
    	if(hdr_==null)
    		hdr_=new Handler(){
    			@Override
    			public void handleMessage(Message msg){
    				try{
    					if(msg.what == Repository.MSG_UPDATE)
    						update();
    				}catch(Exception e){
    				}
                }
		 };
    	return hdr_;
    }


    /**
     * Builds the record store lazily on the first call with the record class, Constants.REC_NUM
     * and the update handler. If construction throws, the trace is printed and null is returned,
     * and the next call tries again.
     */
    private Repository getRepository(){
    	if(repo_==null)
    		try {
				repo_=new Repository(CSVRecord.class, Constants.REC_NUM, getHandler());
			} catch (Exception e) {
				e.printStackTrace();
			}
    	return repo_;
    }

	/* グラフ群、データ群生成 */
    @SuppressWarnings("unchecked")
	private void createContents(){
		// Each measurement kind yields one graph category, added to the single group gsg, and one
		// list row. setTag links each row to its category so onItemClick can activate the matching
		// graph. Rows appear in the order they are added: V, A, P, Q, S, PF, then the WP and WS
		// integration rows.
		GraphSeriesCategory category;
		GraphSeriesCategory categoryV;
		MeasItem        itemF;
        MeasGroup		measGroup;
        MeasItem        itemV1, itemV2, itemV3;
        MeasItem        itemA1, itemA2, itemA3, itemIn;
        MeasItem        itemP, itemP1, itemP2, itemP3;
        MeasItem        itemQ, itemQ1, itemQ2, itemQ3;
        MeasItem        itemS, itemS1, itemS2, itemS3;
        MeasItem        itemPF, itemPF1, itemPF2, itemPF3;

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This getRepository call creates repo_, which graphViewer_ later reads directly.
		mesary_=new MeasArrayAdapter(getApplicationContext(), inflater, getRepository(), rowHeight_);

		GraphSeriesProvider gsp= new GraphSeriesProvider();
		GraphSeriesGroup    gsg;
		gsg = new GraphSeriesGroup(null, "W Mode");

		// Frequency gets its own graph category, but no row is tagged with it. The V row shows f
		// as its extra value and selects the voltage category.
		category=new GraphSeriesCategory(null,getString(R.string.frequency),getString(R.string.f_unit));
		categoryV=new GraphSeriesCategory(null,getString(R.string.voltage),getString(R.string.V_unit));
		measGroup=new MeasGroup(getString(R.string.V),getString(R.string.V_unit));
        // Each item pairs a caption with a record column from Constants and the number of decimal
        // places.
        itemF = new MeasItem(getString(R.string.f),  Constants.COLUMN_f,  4/*小数点以下桁数*/);
        itemV1 = new MeasItem(getString(R.string.V1),  Constants.COLUMN_V1,  4/*小数点以下桁数*/);
        itemV2 = new MeasItem(getString(R.string.V2),  Constants.COLUMN_V2,  4/*小数点以下桁数*/);
        itemV3 = new MeasItem(getString(R.string.V3),  Constants.COLUMN_V3,  4/*小数点以下桁数*/);
        category.add(itemF);
        gsg.add(category);
        categoryV.add(itemV1);
        categoryV.add(itemV2);
        categoryV.add(itemV3);
        gsg.add(categoryV);
        measGroup.set1CH(itemV1);
        measGroup.set2CH(itemV2);
        measGroup.set3CH(itemV3);
        measGroup.setEx(getString(R.string.f)+":", itemF, getString(R.string.f_unit));
		measGroup.setTag(categoryV);
		mesary_.add(measGroup);

		category=new GraphSeriesCategory(null,getString(R.string.Current),getString(R.string.A_unit));
		measGroup=new MeasGroup(getString(R.string.A),getString(R.string.A_unit));
        itemA1 = new MeasItem(getString(R.string.A1),  Constants.COLUMN_A1,  4/*小数点以下桁数*/);
        itemA2 = new MeasItem(getString(R.string.A2),  Constants.COLUMN_A2,  4/*小数点以下桁数*/);
        itemA3 = new MeasItem(getString(R.string.A3),  Constants.COLUMN_A3,  4/*小数点以下桁数*/);
        itemIn = new MeasItem(getString(R.string.In),  Constants.COLUMN_In,  4/*小数点以下桁数*/);
        category.add(itemA1);
        category.add(itemA2);
        category.add(itemA3);
        category.add(itemIn);
		gsg.add(category);
		measGroup.set1CH(itemA1);
		measGroup.set2CH(itemA2);
		measGroup.set3CH(itemA3);
		measGroup.setEx(getString(R.string.In)+":", itemIn, getString(R.string.In_unit));
		measGroup.setTag(category);
		mesary_.add(measGroup);

		category=new GraphSeriesCategory(null,getString(R.string.ActivePower),getString(R.string.P_unit));
		measGroup=new MeasGroup(getString(R.string.P),getString(R.string.P_unit));
        itemP = new MeasItem(getString(R.string.P),   Constants.COLUMN_P,   4/*小数点以下桁数*/);
        itemP1 = new MeasItem(getString(R.string.P1),  Constants.COLUMN_P1,  4/*小数点以下桁数*/);
        itemP2 = new MeasItem(getString(R.string.P2),  Constants.COLUMN_P2,  4/*小数点以下桁数*/);
        itemP3 = new MeasItem(getString(R.string.P3),  Constants.COLUMN_P3,  4/*小数点以下桁数*/);
        // The total P is added after the three channels, so it is the fourth series in its
        // category, and it is also set as the row's sum value.
        category.add(itemP1);
        category.add(itemP2);
        category.add(itemP3);
	    category.add(itemP);
		gsg.add(category);
		measGroup.setSum(itemP);
		measGroup.set1CH(itemP1);
		measGroup.set2CH(itemP2);
		measGroup.set3CH(itemP3);
		measGroup.setTag(category);
		mesary_.add(measGroup);

		category=new GraphSeriesCategory(null,getString(R.string.ReactivePower),getString(R.string.Q_unit));
		measGroup=new MeasGroup(getString(R.string.Q),getString(R.string.Q_unit));
        itemQ = new MeasItem(getString(R.string.Q),   Constants.COLUMN_Q,   4/*小数点以下桁数*/);
        itemQ1 = new MeasItem(getString(R.string.Q1),  Constants.COLUMN_Q1,  4/*小数点以下桁数*/);
        itemQ2 = new MeasItem(getString(R.string.Q2),  Constants.COLUMN_Q2,  4/*小数点以下桁数*/);
        itemQ3 = new MeasItem(getString(R.string.Q3),  Constants.COLUMN_Q3,  4/*小数点以下桁数*/);
        category.add(itemQ1);
        category.add(itemQ2);
        category.add(itemQ3);
        category.add(itemQ);
		gsg.add(category);
		measGroup.setSum(itemQ);
		measGroup.set1CH(itemQ1);
		measGroup.set2CH(itemQ2);
		measGroup.set3CH(itemQ3);
		measGroup.setTag(category);
		mesary_.add(measGroup);

		category=new GraphSeriesCategory(null,getString(R.string.ApparentPower),getString(R.string.S_unit));
		measGroup=new MeasGroup(getString(R.string.S),getString(R.string.S_unit));
        itemS = new MeasItem(getString(R.string.S),   Constants.COLUMN_S,   4/*小数点以下桁数*/);
        itemS1 = new MeasItem(getString(R.string.S1),  Constants.COLUMN_S1,  4/*小数点以下桁数*/);
        itemS2 = new MeasItem(getString(R.string.S2),  Constants.COLUMN_S2,  4/*小数点以下桁数*/);
        itemS3 = new MeasItem(getString(R.string.S3),  Constants.COLUMN_S3,  4/*小数点以下桁数*/);
        category.add(itemS1);
        category.add(itemS2);
        category.add(itemS3);
        category.add(itemS);
		gsg.add(category);
		measGroup.setSum(itemS);
		measGroup.set1CH(itemS1);
		measGroup.set2CH(itemS2);
		measGroup.set3CH(itemS3);
		measGroup.setTag(category);
		mesary_.add(measGroup);

		// Power factor is the only category built with GRAPHTYPE_ORG1. The others use the
		// three-argument constructor.
		category=new GraphSeriesCategory(null,getString(R.string.PowerFactor),getString(R.string.PF_unit),GraphSeriesCategory.GRAPHTYPE_ORG1);
		measGroup=new MeasGroup(getString(R.string.PF),getString(R.string.PF_unit));
        itemPF = new MeasItem(getString(R.string.PF),   Constants.COLUMN_PF,   4/*小数点以下桁数*/);
        itemPF1 = new MeasItem(getString(R.string.PF1),  Constants.COLUMN_PF1,  4/*小数点以下桁数*/);
        itemPF2 = new MeasItem(getString(R.string.PF2),  Constants.COLUMN_PF2,  4/*小数点以下桁数*/);
        itemPF3 = new MeasItem(getString(R.string.PF3),  Constants.COLUMN_PF3,  4/*小数点以下桁数*/);
        category.add(itemPF1);
        category.add(itemPF2);
        category.add(itemPF3);
        category.add(itemPF);
		gsg.add(category);
		measGroup.setSum(itemPF);
		measGroup.set1CH(itemPF1);
		measGroup.set2CH(itemPF2);
		measGroup.set3CH(itemPF3);
		measGroup.setTag(category);
		mesary_.add(measGroup);

		category=new GraphSeriesCategory(null,getString(R.string.ActiveEnergy),getString(R.string.WP_unit));
		// Energy rows use IntegGroup with two items in place of three channels, and six decimal
		// places.
		IntegGroup integGroup=new IntegGroup(getString(R.string.WP),getString(R.string.WP_unit));
        MeasItem ip;
        MeasItem im;
        ip = new MeasItem(getString(R.string.WPp),  Constants.COLUMN_WPp,  6/*小数点以下桁数*/);
        im = new MeasItem(getString(R.string.WPm),  Constants.COLUMN_WPm,  6/*小数点以下桁数*/);
        category.add(ip);
        category.add(im);
		gsg.add(category);
		integGroup.setCon(ip);
		integGroup.setReg(im);
		integGroup.setTag(category);
		mesary_.add(integGroup);

		category=new GraphSeriesCategory(null,getString(R.string.ApparentEnergy),getString(R.string.WS_unit));
		integGroup=new IntegGroup(getString(R.string.WS),getString(R.string.WS_unit));
        MeasItem isp;
        MeasItem ism;
        isp = new MeasItem(getString(R.string.WSp),  Constants.COLUMN_WSp,  6/*小数点以下桁数*/);
        ism = new MeasItem(getString(R.string.WSm),  Constants.COLUMN_WSm,  6/*小数点以下桁数*/);
        category.add(isp);
        category.add(ism);
		gsg.add(category);
		integGroup.setCon(isp);
		integGroup.setReg(ism);
		integGroup.setTag(category);
		mesary_.add(integGroup);

		// The provider holds the one group, which has nine categories.
		gsp.add(gsg);
		graphViewer_=new GraphViewer(this, gsp,repo_);
	    valuesViewer_=(ListView)findViewById(R.id.listView1);
	   	valuesViewer_.setAdapter(mesary_);
   }

    /**
     * Finds both areas and wires the two click paths into flip: the return area through onClick,
     * list rows through onItemClick. Outside OS_2x the graph area starts turned to -90 degrees,
     * the angle flip uses for the incoming view.
     */
    private void readyFlip(){
    	LinearLayout ll;
    	valuesViewArea_=(LinearLayout)findViewById(R.id.values);
    	graphViewArea_=(LinearLayout)findViewById(R.id.graph);
    	ll=(LinearLayout)findViewById(R.id.ll_return);
        ll.setBackground(getDrawable(R.color.listbg0));
    	ll.setOnClickListener(this);
    	valuesViewer_.setOnItemClickListener(this);
        if (getOS() != OS_2x) {
            graphViewArea_.setRotationY(-90.0f);
        }
    }

    private synchronized void setFlipping(boolean flip){
    	isFlipping_=flip;
    }

    private synchronized boolean isFlipping(){
    	return isFlipping_;
    }

    /**
     * Turns from the area on show to the hidden one. Which area is on show is judged by the values
     * area alone, where GONE means the graph is up. The shown area is refreshed first and then
     * animated away. isFlipping_ stays true until the last animation finishes.
     */
    @SuppressLint("ObsoleteSdkInt")
	private void flip(){
    	LinearLayout	visibleView;
    	LinearLayout	invisibleView;
    	if(valuesViewArea_.getVisibility() == View.GONE){
    		graphViewer_.update();
    		visibleView=graphViewArea_;
    		invisibleView=valuesViewArea_;
    	}else{
    		mesary_.update();
   			visibleView=valuesViewArea_;
    		invisibleView=graphViewArea_;
    	}
    	if(getOS() != OS_2x){
		    // Two 500 ms stages run in sequence. The shown view turns from 0 to 90 degrees, and
		    // only when that ends is it hidden and the other view turned from -90 to 0, so a flip
		    // takes about one second.
		    ObjectAnimator v1 = ObjectAnimator.ofFloat(visibleView,"rotationY", 0, 90);
		    v1.setDuration(500);
		    v1.setInterpolator(accelerator_);
		    // v2 starts at -90 explicitly, so any angle left on the incoming view from an earlier
		    // flip does not matter.
		    final ObjectAnimator v2 = ObjectAnimator.ofFloat(invisibleView,"rotationY", -90, 0);
		    v2.setDuration(500);
		    v2.setInterpolator(decelerator_);
		    final LinearLayout iv=visibleView;
		    final LinearLayout iiv=invisibleView;
		    v1.addListener(new AnimatorListenerAdapter() {
			        @Override
			        public void onAnimationEnd(Animator animation) {
			            // The outgoing view is hidden at the end of the first stage, when it is
			            // edge-on.
			            iv.setVisibility(View.GONE);
		                v2.start();
			            iiv.setVisibility(View.VISIBLE);
			           
			        }
		    	}
		    );
		    v2.addListener(new AnimatorListenerAdapter() {
			        @Override
			        public void onAnimationEnd(Animator animation) {
			        	 setFlipping(false);
			        }
		    	}
		    );
		    // The flag is set just before starting, so clicks during either stage are ignored by
		    // onClick and onItemClick.
		    setFlipping(true);
		    v1.start();
       }else{
	    	// OS_2x path. The set named inAnimationSet moves from 0 to width_ and is attached to
	    	// outview, the view on show. The set named outAnimationSet moves from -width_ to 0 and
	    	// is attached to inview.
	    	AnimationSet outAnimationSet=new AnimationSet(true);
	    	TranslateAnimation outAnimation=new TranslateAnimation(-width_,0 ,0,0);
	    	outAnimation.setInterpolator(decelerator_);
	    	outAnimation.setDuration(500);
	    	outAnimationSet.addAnimation(outAnimation);

	    	AnimationSet inAnimationSet=new AnimationSet(true);
	    	TranslateAnimation inAnimation=new TranslateAnimation(0,width_ ,0,0);
	    	inAnimation.setInterpolator(accelerator_);
	    	inAnimation.setDuration(500);
	    	inAnimationSet.addAnimation(inAnimation);
	    	Animation.AnimationListener listner=new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
		        	 setFlipping(false);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
	    	};
	    	final LinearLayout outview=visibleView;
	    	final LinearLayout inview=invisibleView;
	    	inAnimationSet.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					// When outview's slide ends, it is hidden and inview is made visible.
					outview.setVisibility(View.GONE);
					inview.startLayoutAnimation();
					inview.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
		    });
	    	// Flipping is cleared through listner when inview's slide ends.
	    	outAnimationSet.setAnimationListener(listner);
	    	setFlipping(true);
	    	outview.setAnimation(inAnimationSet);
	    	inview.setAnimation(outAnimationSet);
	    	outview.startLayoutAnimation();
       }
       return;
    }

    /**
     * Runs on handler message Repository.MSG_UPDATE. It is skipped while flipping so a half-turned
     * view is not redrawn, and only the visible area is refreshed.
     */
    private void update(){

    	if(! isFlipping()){
    		int count=repo_.getRecordCount();
    		String etime="00000:00:00";
    		if(count>0){
    	    	// The elapsed time is item 2 of the newest record, cast to String. With no
    	    	// records, the placeholder stays.
    	    	etime=(String) repo_.getRecord(count-1).getItem(2);
    		}
    		TextView v;
    		v=(TextView)findViewById(R.id.l_etime);
    		v.setText(etime);
    		// Only the area on show is refreshed. The values list is also invalidated through
    		// reload so it redraws.
    		if(valuesViewArea_.getVisibility() == View.GONE){
    			graphViewer_.update();
    		}else{
        		mesary_.update();
        		reload();
    		}
    	}
    }

    @Override
    protected void onDestroy() {
    	// The device manager is disposed here, while onStop only cancels it.
    	devmgr_.dispose();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
   }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels device work each time the activity stops. onStart and onRestart only call
        // through to the superclass.
        devmgr_.cancel();
   }

	@Override
	public void onClick(View v) {
		// Clicks on the return area are ignored while a flip runs.
		if(! isFlipping()){
			flip();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		// Activates the graph category tagged on the row in createContents, then flips to the
		// graph. Ignored during a flip.
		if(! isFlipping()){
			ListView lv=(ListView)adapter;
			MeasListItem mli=(MeasListItem)lv.getItemAtPosition(pos);
			graphViewer_.setActive((GraphSeriesCategory)mli.getTag());
			flip();
		}
	}
	
	/**
	 * Invalidates the values area so it redraws after the adapter update.
	 */
	private void reload(){
		valuesViewArea_.invalidate();
	}
}
