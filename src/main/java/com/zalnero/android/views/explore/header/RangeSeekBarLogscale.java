package com.zalnero.android.views.explore.header;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.events.RangeAdjusted;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.utils.LogScaleConverter;
import com.zalnero.android.views.events.NewMaxRangeGrantedEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RangeSeekBarLogscale
{
	/**
	 * Shared counter so every instance gets a distinct id, e.g. "RSB0", then "RSB1".
	 */
	static AtomicInteger objectid = new AtomicInteger();
	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	
	protected SeekBar radius;
	protected ToggleButton rangetext;
	protected volatile long lastrangemovement=0;
	protected volatile boolean rangeadjustmentalreadyrunning=false;
	protected volatile float range=Constants.INITIAL_RANGE;
	protected float rangebeforeauto=Constants.INITIAL_RANGE;
	
	//the auto range state this view has last set for itself
	private boolean autorange=true;
	
	protected LogScaleConverter logConverter;
	
	//in case there are more than one rangeseekbars
	protected String seekbarobjectid="RSB"+Integer.toString(objectid.getAndIncrement());
	
	/**
	 * Debounce for range changes. It runs on the scheduler thread and posts a single RangeAdjusted
	 * once the bar has been still for at least a second.
	 */
	Runnable onchangerunnable = new Runnable()
    {
        @Override
        public void run() 
        {
        	//wait until the range has not been moved for a second
        	while((System.currentTimeMillis()-lastrangemovement)<1000)
			{
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        	// Cleared before posting, so a movement after this point schedules a fresh run instead
        	// of being swallowed.
        	rangeadjustmentalreadyrunning=false;
			//so send the range change to the app for any actions needed
			RangeAdjusted rangealtered=new RangeAdjusted();
			rangealtered.viewid=seekbarobjectid;
			rangealtered.range=range;
			rangealtered.autoRangeselected=rangetext.isChecked();
			//this view knows absolutely for sure now what the range is
			autorange=rangetext.isChecked();//thats why we set this flag to this
			if(range==AndroidZalneroAPIHelper.getMaxGrantedRange())
				rangealtered.isMaxRangeSelected=true;
			else
				rangealtered.isMaxRangeSelected=false;
			MainApplication.eventbus.post(rangealtered);
		}
	};
	/**
	 * Set while this class moves the seekbar itself, so onProgressChanged does not treat that move
	 * as a user drag.
	 */
	private boolean currentlysettingAutorange=false;
	public RangeSeekBarLogscale(SeekBar rangebar, ToggleButton rangeTextButton)
	{
		radius=rangebar;
		rangetext=rangeTextButton;
		
		range=((MainApplication)MainApplication.getAppContext()).getLastRange();
		//remembered so it can be restored when auto range is switched off
		rangebeforeauto=range;
		
		logConverter=new LogScaleConverter(50,
    			radius.getMax(),
    			50,
    			AndroidZalneroAPIHelper.getMaxGrantedRange());
		
		radius.setProgress((int) logConverter.converttologscale(range));
		
		rangetext.setChecked(((MainApplication)MainApplication.getAppContext()).getLastRangeAutoChecked());
		autorange=rangetext.isChecked();
		
		rangetext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    {
	    	@Override
			public void onCheckedChanged(CompoundButton autorangecheckbox, boolean arg1)
			{
	    		if(arg1)
	    		{
	    			//when the user enables the autorange, remember the manually chosen range
	    			rangebeforeauto=range;
	    		}
	    		else
	    		{
	    			//restore the range as it might have been manipulated
	    			// whenever the auto range was enabled
	    			range=rangebeforeauto;

	    			// Without this guard the setProgress below would reach onProgressChanged and
	    			// overwrite range with the reconverted value.
	    			currentlysettingAutorange=true;
	    			//Math.round is important to always make sure Android doesn't take a chance
	    			//to convert in a stupi and illogical way
	    			radius.setProgress(Math.round(logConverter.converttologscale(range)));
	    			currentlysettingAutorange=false;
	    		}
	    		//update the shown text and the seekbar for the state of the auto-range checkbox
    			autorangecheckbox.setChecked(arg1);
    			getShownTextAndSetRangebar();
    			
    			((MainApplication)MainApplication.getAppContext()).setLastRangeAutoChecked(rangetext.isChecked());
    			autorange=rangetext.isChecked();
    			
    			
    			// Only one debounce run is pending at a time. Later changes just push
    			// lastrangemovement forward.
    			if (!rangeadjustmentalreadyrunning)
				{	
					rangeadjustmentalreadyrunning=true;
					lastrangemovement=System.currentTimeMillis();
					MainApplication.scheduler.schedule(onchangerunnable, 1, TimeUnit.SECONDS);
				}
			}
	    });
	    
		radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	    {
	    	@Override
	    	public void onStopTrackingTouch(SeekBar seekBar) 
	    	{
	    		getShownTextAndSetRangebar();
	    		
	    		//At the same time *actually* tell the range from this guy
	    		range=logConverter.convertfromlogscale(radius.getProgress());
	    		((MainApplication)MainApplication.getAppContext()).setLastRange((int)range);
	    		
	    		((MainApplication)MainApplication.getAppContext()).setLastRangeAutoChecked(rangetext.isChecked());
	    		autorange=rangetext.isChecked();
	    		
	    		if (!rangeadjustmentalreadyrunning)
	    		{	
	        		rangeadjustmentalreadyrunning=true;
	    			lastrangemovement=System.currentTimeMillis();
	    			MainApplication.scheduler.schedule(onchangerunnable, 1, TimeUnit.SECONDS);
	    		}
	        }
	
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) 
	        {
	        	lastrangemovement=System.currentTimeMillis();
	        }
	
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
	        {
	        	// Programmatic moves made under the guard are skipped here. Otherwise, entering
	        	// auto mode would immediately be undone by the uncheck below.
	        	if(!currentlysettingAutorange)
	        	{
	        		autorange=rangetext.isChecked();

	        		// The range comes from the log-scale conversion of the position, not from the
	        		// linear progress value.
	        		range=logConverter.convertfromlogscale(progress);
	        		//That basically achieves SNAP TO POSITION is the point of this call an
	    			//therefore making it impossible to go to further than maximum value
	        		radius.setProgress(Math.round(logConverter.converttologscale(range)));
	    			
	    			if(rangetext.isChecked())
	    				//triggers the checked change listener, which leaves auto mode
	    				rangetext.setChecked(false);
		    		getShownTextAndSetRangebar();
		    		lastrangemovement=System.currentTimeMillis();
	        	}
	        }
    	});
    	
    	MainApplication.eventbus.register(this);
	    
	    getShownTextAndSetRangebar();
	}
	
	/**
	 * Builds the label from range. In auto mode it instead pins the seekbar and range to the
	 * converter's maximum.
	 */
	@SuppressLint("NewApi")
	private void getShownTextAndSetRangebar()
	{
		String aroundchracter=MainApplication.getAppContext().getString(R.string.around_character);
		String shownkilometers="";
		// Whole kilometres, used only to choose the unit. Anything under 1000 is shown in metres.
		int shownrangeinmeters=(int)(range/1000);
		
		if(shownrangeinmeters == 0)
    	{
    		shownkilometers+=Integer.toString((int) range);
    		shownkilometers+=MainApplication.getAppContext().getString(R.string.meter);
    	}
    	else
    	{
    		// Rounds to one decimal kilometre, e.g. 2345 m gives round(23.45)=23, so "2.3" and the
    		// kilometre unit.
    		shownkilometers+=Float.toString(Math.round(range/100)/10.f);
    		shownkilometers+=MainApplication.getAppContext().getString(R.string.kilometer);
    	}
		
		// In auto mode the button text is left untouched and only the off-text is meant to carry
		// the distance.
		if( rangetext.isChecked())
    	{
    		//move the seekbar to the maximum without treating it as a user change
    		currentlysettingAutorange=true;
    		radius.setProgress(Math.round(logConverter.converttologscale(logConverter.getmaxRange())));
    		range=logConverter.getmaxRange();
    		currentlysettingAutorange=false;
    		
    		
    		// The drawable colour filters are only changed on API 16 and up.
    		if(Build.VERSION.SDK_INT >= 16)
    		{
        		radius.getThumb().setColorFilter(new LightingColorFilter(0x10AAAAAA,0));
        		radius.getProgressDrawable().setColorFilter(new LightingColorFilter(0x10AAAAAA,0));
    		}
    		
    	}
		else
		{
			if(Build.VERSION.SDK_INT >= 16)
    		{
        		radius.getThumb().clearColorFilter();
        		radius.getProgressDrawable().clearColorFilter();
    		}
			shownkilometers=aroundchracter+shownkilometers;
			rangetext.setTextOff(shownkilometers);
			rangetext.setText(shownkilometers);
		}
	}
	
	/**
	 * Only ever raises the range. A value at or below the current seekbar range changes nothing.
	 */
	protected void setRangeValueIfHigher(float range_value)
	{
		range=logConverter.convertfromlogscale(radius.getProgress());
		
		String range_as_text="";
		if(range_value > range)
		{
			range=range_value;
			if((int)(range/1000)==0)
			{
				range_as_text+=Integer.toString((int) range);
				range_as_text+=MainApplication.getAppContext().getString(R.string.meter);
			}
			else
			{	
				range_as_text+=Float.toString(Math.round(range/100)/10.f);
				range_as_text+=MainApplication.getAppContext().getString(R.string.kilometer);
			}
			
			// While auto is on, the visible text is left alone. The off-text is still updated so
			// it shows once auto is switched off.
			if(!rangetext.isChecked())
			{	
				rangetext.setText(range_as_text);
			}
			//always update the text off
			rangetext.setTextOff(range_as_text);
			radius.setProgress(Math.round(logConverter.converttologscale(range_value)));
			((MainApplication)MainApplication.getAppContext()).setLastRange((int)range);
			((MainApplication)MainApplication.getAppContext()).setLastRangeAutoChecked(rangetext.isChecked());
			autorange=rangetext.isChecked();
		}
	}
	
	void setRange(float range_value)
	{
		//the shown range is taken from the passed value
		range=range_value;
		
		String txt=MainApplication.getAppContext().getString(R.string.around_character);
		if((int)(range/1000)==0)
		{
			txt+=Integer.toString((int) range);
			txt+=MainApplication.getAppContext().getString(R.string.meter);
		}
		else
		{	
			txt+=Float.toString(Math.round(range/100)/10.f);
			txt+=MainApplication.getAppContext().getString(R.string.kilometer);
		}
		rangetext.setTextOff(txt);
		if(!rangetext.isChecked())
		{	
			rangetext.setText(txt);
		}
		rangetext.invalidate();
		radius.setProgress(Math.round(logConverter.converttologscale(range)));
		((MainApplication)MainApplication.getAppContext()).setLastRange((int)range);
		((MainApplication)MainApplication.getAppContext()).setLastRangeAutoChecked(rangetext.isChecked());
		autorange=rangetext.isChecked();
		radius.invalidate();
	}
	
	/**
	 * Bus events arrive off the main thread, so all view and dialog work is posted to the main
	 * looper handler.
	 */
	public void onEventBackgroundThread(NewMaxRangeGrantedEvent event)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// This comparison must come before updateMaxValue below, or the new maximum could
				// never exceed the old one.
				if(event.newMaxGrantedRange > logConverter.getmaxRange())
				{
					//show a small android alert to the user about the larger range
					if(MainApplication.getCurrentActivityAppContext()!=null && MainApplication.isActivityActive())
					{
						AlertDialog.Builder  myAlertDialog;
						if (Build.VERSION.SDK_INT < 14)
						{
							myAlertDialog=new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
						}
						else
						{
							myAlertDialog=new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
						}
						myAlertDialog.setTitle(R.string.achievement);
						myAlertDialog.setMessage(R.string.achievement_larger_range);
				            
						myAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								arg0.dismiss();
							}
						});
				    		    
						myAlertDialog.show();
					}
				}
				
				// Widens or narrows the log scale, which changes what every progress value maps
				// to.
				logConverter.updateMaxValue(event.newMaxGrantedRange);
				//keep the range within the new maximum
				if ( range > event.newMaxGrantedRange  )
				{
					// Clamps to the converter's maximum after the update, so the range stays
					// within the new maximum.
					range=logConverter.getmaxRange();
				}
				setRange(range);
			}
		});
	}

	
	
	
	/**
	 * Reacts to range changes posted by other instances. Events without a viewid are also applied.
	 */
	public void onEventBackgroundThread(RangeAdjusted range)
	{
		//ignore the events this view has posted itself
		if (range.viewid==null || !range.viewid.equals(seekbarobjectid))
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					setRange(range.range);
				}
			});
		}
		
	}
	

	/**
	 * The auto-range state this view last confirmed, which can lag the toggle until the debounce
	 * has run.
	 */
	public boolean getAutoRange()
	{
		return autorange;
	}
	
	public float getRange()
	{
		return range;
	}
	
	public String getRangeAsString()
	{
		String range_as_text="";
		if((int)(range/1000)==0)
		{
			range_as_text+=Integer.toString((int) range);
			range_as_text+=MainApplication.getAppContext().getString(R.string.meter);
		}
		else
		{	
			range_as_text+=Float.toString(Math.round(range/100)/10.f);
			range_as_text+=MainApplication.getAppContext().getString(R.string.kilometer);
		}
		return range_as_text;
	}
}
