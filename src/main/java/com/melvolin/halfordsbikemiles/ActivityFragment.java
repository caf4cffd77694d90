/*
 * Shows the activity screen as four collapsible sections: recent journeys, badges still in
 * progress, earned badges and goals, each rebuilt from its local data source. Every resume starts
 * an UpdateActivityAsync task with a reference to this fragment, then calls updateActivity at once
 * to redraw all four sections. Each render method clears its container and inflates one row per
 * record, with a separator image between rows or a single no-data message. It then wires its
 * header's tap handler, which calls minimiseAll before opening that section. Badge icons are read
 * from cached files and also passed to ImageAsync, and analytics logs a screen view on every
 * start.
 */
package com.melvolin.halfordsbikemiles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.melvolin.halfordsbikemiles.async.ImageAsync;
import com.melvolin.halfordsbikemiles.async.UpdateActivityAsync;
import com.melvolin.halfordsbikemiles.database.BadgeDataSource;
import com.melvolin.halfordsbikemiles.database.GoalDataSource;
import com.melvolin.halfordsbikemiles.database.JourneyDataSource;
import com.melvolin.halfordsbikemiles.models.Badge;
import com.melvolin.halfordsbikemiles.models.Goal;
import com.melvolin.halfordsbikemiles.models.ImageInfo;
import com.melvolin.halfordsbikemiles.models.Journey;
import com.melvolin.halfordsbikemiles.models.RelativeLayoutWithToggle;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityFragment extends SherlockFragment {
	/**
	 * The instance is fetched in onCreate and the tracker it returns is used in onStart, which the
	 * fragment lifecycle runs after onCreate, so the tracker is set by the time a hit is sent.
	 */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		mGaInstance = GoogleAnalytics.getInstance(getActivity());
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		// Measurement Protocol keys: "&t" sets the hit type to an app view and "&cd" the screen
		// name, so each start of the fragment logs one view of this screen.
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Activity Screen");
		mGaTracker.send(hitParameters);
	}   
	    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) {       
    	 // attachToRoot is false because the fragment framework adds the returned view to the
    	 // container itself.
    	 return inflater.inflate(R.layout.activity, container, false);
    }    
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// A new task object is needed on every resume, since an AsyncTask can execute only once;
    	// attach hands it this fragment.
    	UpdateActivityAsync update = new UpdateActivityAsync();
		update.attach(this);
		update.execute();
		
		// Draws straight from the local databases without waiting for the task, which runs in the
		// background.
		updateActivity();
    }
    
    private void renderRecentJourneys() {
    	// The source is open only for the read and closed before any view work, so no database
    	// handle stays open while rows are built.
    	JourneyDataSource journeyDataSource = new JourneyDataSource(getActivity());
        journeyDataSource.open();
        List<Journey> journeys = journeyDataSource.getJourneys();
        journeyDataSource.close();
        
        View view = getView();
        final LinearLayout journeyTable = (LinearLayout) view.findViewById(R.id.journeyTable);

        // This runs on every resume, so without clearing first each resume would append another
        // copy of every row.
        journeyTable.removeAllViews();
		
        if (journeys.size() > 0)
        {
	        for (Journey journey : journeys) {
	        			            
	        	 LinearLayout journeyRow = new LinearLayout(getActivity());
	        	 // Each row is a fresh LinearLayout with journeytable inflated into it, so the
	        	 // lookups below search only that row.
	        	 LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             vi.inflate(R.layout.journeytable, journeyRow, true);
	             
	             TextView date = (TextView)journeyRow.findViewById(R.id.date);
	             TextView distance = (TextView)journeyRow.findViewById(R.id.distance);
	             TextView bikemiles = (TextView)journeyRow.findViewById(R.id.bikemiles);
	        	        	     
	        	 date.setText(journey.getDate());
	        	 distance.setText(journey.getDistance().toString());
	        	 bikemiles.setText(journey.getBikeMiles().toString());
	        	 
	        	 journeyTable.addView(journeyRow);        	 
	        	 
	        	 // The last row is found by reference, so rows get separators only between them:
	        	 // three journeys give row, separator, row, separator, row, five child views. If
	        	 // the final object also appears earlier in the list, that earlier row gets no
	        	 // separator either.
	        	 if (journey != journeys.get(journeys.size()-1)) {
	        		 journeyTable.addView(getSeparator());
	        	 }

	        	 
	         }
        }
	    else 
        {
        	LinearLayout noJourneys = new LinearLayout(getActivity());
       	 	LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        vi.inflate(R.layout.nodata, noJourneys, true);
	            
	        TextView title = (TextView)noJourneys.findViewById(R.id.messageTextView);
	        title.setText("You have not logged any journeys yet. Get cycling!");
	            	  	 	        	 
	        journeyTable.addView(noJourneys);
        }
               
        final RelativeLayoutWithToggle journeyTableToggle = (RelativeLayoutWithToggle)view.findViewById(R.id.journeyTableToggle);
        // Makes the header take taps; the listener set below replaces any set by an earlier
        // render.
        journeyTableToggle.setClickable(true);
        final ImageView chevron = (ImageView)view.findViewById(R.id.rjChevron);
        
        // A section counts as open while it shows, so one that minimiseAll closed opens at the next
        // tap. Opening a section first collapses all four, so only the clicked one ends up open.
        journeyTableToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean visible = journeyTable.getVisibility() == LinearLayout.VISIBLE;
				// The toggle's flag is set to the opposite of what is shown and then read back to
				// pick the branch.
				journeyTableToggle.setVisible(!visible);
		
				if (journeyTableToggle.isVisible()) {
	        		// Must come before showing this section, because minimiseAll hides all four,
	        		// this one included.
	        		minimiseAll();
	        		journeyTable.setVisibility(LinearLayout.VISIBLE);
	        		chevron.setImageResource(R.drawable.icon_chevron_up);
	        	}
	        	else {
	        		journeyTable.setVisibility(LinearLayout.GONE);
	        		chevron.setImageResource(R.drawable.icon_chevron_down);
	        	}
			}
		});
        
    }
    
    
    private void renderBadgeProgress() {   
        View view = getView();
        
        BadgeDataSource badgeDataSource = new BadgeDataSource(getActivity());
        badgeDataSource.open();
        // Only unearned badges. This section has no no-data message, so an empty list leaves it
        // blank and ImageAsync is started with an empty list.
        List<Badge> badges = badgeDataSource.getUnearnedBadges();
        badgeDataSource.close();
        
        final LinearLayout badgeProgress = (LinearLayout) view.findViewById(R.id.badgeProgress);
        // Collects one entry per row; all of them go to ImageAsync in a single execute call after
        // the loop.
        List<ImageInfo> icons = new ArrayList<ImageInfo>();
        
        badgeProgress.removeAllViews();
        
        for (Badge badge : badges) {
        		        	       	        
        	 LinearLayout badgeRow = new LinearLayout(getActivity());
        	 LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             vi.inflate(R.layout.badgerow, badgeRow, true);
        	 
        	 ImageView icon = (ImageView)badgeRow.findViewById(R.id.badgeIcon);
             TextView title = (TextView)badgeRow.findViewById(R.id.badgeTitle);
             TextView progress = (TextView)badgeRow.findViewById(R.id.badgePercentage);
             TextView achieved = (TextView)badgeRow.findViewById(R.id.achieved);
             
 			try {
 				// Icons are read from app-private storage as the badge id plus ".png", for example
 				// badge 7 reads "7.png", the same name stored in the ImageInfo below. If the file
 				// can't be opened, the IOException is logged and the icon keeps what the badgerow
 				// layout gives it.
 				FileInputStream fin = getActivity().openFileInput(String.valueOf(badge.getId()) + ".png");
 				Drawable d = Drawable.createFromStream(fin, "imagename");
 				fin.close();
 				icon.setImageDrawable(d);
 			} catch (IOException e) {
 				Log.w("MelvolinBikeMiles", "Unable to load badge");
 			}
 			
 			ImageInfo imageInfo = new ImageInfo();
 			imageInfo.setImageView(icon);
 			imageInfo.setFilename(String.valueOf(badge.getId()) + ".png");
 			imageInfo.setImageURL(badge.getImageUrl());
 			icons.add(imageInfo);
        	        	
        	 title.setText(badge.getTitle());        	 
        	 // Progress shows as a percentage, for example 40 becomes "40%". The achieved label is
        	 // hidden because badgerow is shared with the earned list, which hides the percentage
        	 // instead.
        	 progress.setText(badge.getProgress() + "%");
        	 achieved.setVisibility(View.GONE);
        	 
        	 badgeProgress.addView(badgeRow);
        	 
        	 if (badge != badges.get(badges.size()-1)) {
        		 badgeProgress.addView(getSeparator());
        	 }
        	 
        }
        

		// A fresh task per render receives every row's view, file name and image URL together.
		ImageAsync av = new ImageAsync(getActivity());
		av.execute(icons);
		
        
        final RelativeLayoutWithToggle badgeProgressToggle = (RelativeLayoutWithToggle)view.findViewById(R.id.badgeProgressToggle);
        final ImageView chevron = (ImageView)view.findViewById(R.id.bpChevron);
        badgeProgressToggle.setClickable(true);
        badgeProgressToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean visible = badgeProgress.getVisibility() == LinearLayout.VISIBLE;
				badgeProgressToggle.setVisible(!visible);

				if (badgeProgressToggle.isVisible()) {
	        		minimiseAll();
	        		badgeProgress.setVisibility(LinearLayout.VISIBLE);
	        		chevron.setImageResource(R.drawable.icon_chevron_up);
	        	}
	        	else {
	        		badgeProgress.setVisibility(LinearLayout.GONE);
	        		chevron.setImageResource(R.drawable.icon_chevron_down);
	        	}
			}
		});
        
              

    }
    
    private void renderEarnedBadges() {   
        View view = getView();
        
        BadgeDataSource badgeDataSource = new BadgeDataSource(getActivity());
        badgeDataSource.open();
        List<Badge> badges = badgeDataSource.getEarnedBadges();
        badgeDataSource.close();
        
        final LinearLayout earnedBadge = (LinearLayout) view.findViewById(R.id.earnedBadge);

        earnedBadge.removeAllViews();
        
        // Unlike badge progress, an empty earned list shows a no-data message, and ImageAsync is
        // started only when there are rows.
        if (badges.size() > 0)
        {
	        List<ImageInfo> icons = new ArrayList<ImageInfo>();
	        	        
	        for (Badge badge : badges) {
	        		        	
	        	 LinearLayout badgeRow = new LinearLayout(getActivity());
	        	 LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             vi.inflate(R.layout.badgerow, badgeRow, true);
	        	 
	        	 ImageView icon = (ImageView)badgeRow.findViewById(R.id.badgeIcon);
	             TextView title = (TextView)badgeRow.findViewById(R.id.badgeTitle);
	             TextView progress = (TextView)badgeRow.findViewById(R.id.badgePercentage);
	             TextView achieved = (TextView)badgeRow.findViewById(R.id.achieved);
	             
	 			try {
	 				FileInputStream fin = getActivity().openFileInput(String.valueOf(badge.getId()) + ".png");
	 				Drawable d = Drawable.createFromStream(fin, "imagename");
	 				fin.close();
	 				icon.setImageDrawable(d);
	 			} catch (IOException e) {
	 				Log.w("MelvolinBikeMiles", "Unable to load badge");
	 			}
	 			
	 			ImageInfo imageInfo = new ImageInfo();
	 			imageInfo.setImageView(icon);
	 			imageInfo.setFilename(String.valueOf(badge.getId()) + ".png");
	 			imageInfo.setImageURL(badge.getImageUrl());
	 			icons.add(imageInfo);
	        	        	
	        	 title.setText(badge.getTitle());        	 
	        	 // Text is "ACHIEVED " followed by the earned date exactly as the badge returns
	        	 // it.
	        	 achieved.setText("ACHIEVED " + badge.getEarnedDate());
	        	 progress.setVisibility(View.GONE);
	        	 
	        	 earnedBadge.addView(badgeRow);
	        	 
	        	 if (badge != badges.get(badges.size()-1)) {
	        		 earnedBadge.addView(getSeparator());
	        	 }
	        }
	        
	
			ImageAsync av = new ImageAsync(getActivity());
			av.execute(icons);
        } 
        else 
        {
        	LinearLayout noBadges = new LinearLayout(getActivity());
       	 	LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        vi.inflate(R.layout.nodata, noBadges, true);
	            
	        TextView title = (TextView)noBadges.findViewById(R.id.messageTextView);
	        title.setText("You have not earned any badges yet. Start by logging a journey!");
	            	  	 	        	 
	        earnedBadge.addView(noBadges);
        }
       
        final RelativeLayoutWithToggle earnedBadgeToggle = (RelativeLayoutWithToggle)view.findViewById(R.id.earnedBadgeToggle);
        earnedBadgeToggle.setClickable(true);
        final ImageView chevron = (ImageView)view.findViewById(R.id.ebChevron);
        earnedBadgeToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean visible = earnedBadge.getVisibility() == LinearLayout.VISIBLE;
				earnedBadgeToggle.setVisible(!visible);

				if (earnedBadgeToggle.isVisible()) {
	        		minimiseAll();
	        		earnedBadge.setVisibility(LinearLayout.VISIBLE);
	        		chevron.setImageResource(R.drawable.icon_chevron_up);
	        	}
	        	else {
	        		earnedBadge.setVisibility(LinearLayout.GONE);
	        		chevron.setImageResource(R.drawable.icon_chevron_down);
	        	}
			}
		});               
    }
    
    private void renderYourGoals()
    { 
    	View view = getView();

        GoalDataSource goalDataSource = new GoalDataSource(getActivity());
        goalDataSource.open();
        List<Goal> goals = goalDataSource.getGoals();
        goalDataSource.close();
        
        final LinearLayout goalsView = (LinearLayout) view.findViewById(R.id.goals);

        goalsView.removeAllViews();
		
        if (goals.size() > 0)
        {
	        for (Goal goal : goals) {
	        			            
	        	 LinearLayout goalRow = new LinearLayout(getActivity());
	        	 LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             vi.inflate(R.layout.goalrow, goalRow, true);
	             
	             TextView title = (TextView)goalRow.findViewById(R.id.goalTitle);
	             TextView target = (TextView)goalRow.findViewById(R.id.goalTarget);
	             TextView progress = (TextView)goalRow.findViewById(R.id.goalProgress);
	             TextView daysToGo = (TextView)goalRow.findViewById(R.id.goalDescription);

	             String targetString = goal.getTarget();
	             // Before Html.fromHtml, each exact "<sub>2</sub>" is wrapped in small tags so
	             // that subscript digit draws at a smaller size; any other markup passes through
	             // unchanged.
	             targetString = targetString.replace("<sub>2</sub>", "<sub><small>2</small></sub>");
	        	        	     
	        	 title.setText(goal.getTitle());
	        	 target.setText(Html.fromHtml(targetString));
	        	 progress.setText(goal.getProgress() + "%");
	        	 daysToGo.setText(goal.getDescription());
	        	 
	        	 goalsView.addView(goalRow);

	        	 // Same reference check as the journey table: separators go only between rows.
	        	 if (goal != goals.get(goals.size()-1)) {
	        		 goalsView.addView(getSeparator());
	        	 }
	         };
        }
        else 
        {
        	LinearLayout noGoals = new LinearLayout(getActivity());
       	 	LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        vi.inflate(R.layout.nodata, noGoals, true);
	            
	        TextView title = (TextView)noGoals.findViewById(R.id.messageTextView);
	        title.setText("You have not set yourself any goals. Create a goal in the hub to track your progress here.");
	            	  	 	        	 
	        goalsView.addView(noGoals);
        }
               
        final RelativeLayoutWithToggle goalsToggle = (RelativeLayoutWithToggle)view.findViewById(R.id.goalsToggle);
        goalsToggle.setClickable(true);
        final ImageView chevron = (ImageView)view.findViewById(R.id.gChevron);
        goalsToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean visible = goalsView.getVisibility() == LinearLayout.VISIBLE;
				goalsToggle.setVisible(!visible);

				if (goalsToggle.isVisible()) {
	        		// Collapses the other sections first so only the goals section is left open.
	        		minimiseAll();
	        		goalsView.setVisibility(LinearLayout.VISIBLE);
	        		chevron.setImageResource(R.drawable.icon_chevron_up);
	        	}
	        	else {
	        		goalsView.setVisibility(LinearLayout.GONE);
	        		chevron.setImageResource(R.drawable.icon_chevron_down);
	        	}
			}
		});
    }
    
    
    
    public void updateActivity() {
        // getView is null before onCreateView and after the view is destroyed, and every render
        // method dereferences it, so all four are skipped then. Each render touches only its own
        // container, header and chevron, so the order only decides which work runs first.
        if (getView() != null) {
            renderRecentJourneys();
            renderBadgeProgress();
            renderEarnedBadges();
            renderYourGoals();
        }
    }
    
    /**
     * Returns a new view on each call, because a view can have only one parent and each gap
     * between rows needs its own. RadioGroup.LayoutParams extends LinearLayout.LayoutParams, so it
     * suits the LinearLayout containers, and FIT_XY stretches the separator drawable to the view's
     * bounds.
     */
    private ImageView getSeparator() {
    	ImageView separator = new ImageView(getActivity());
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
        separator.setLayoutParams(params);
        separator.setScaleType(ImageView.ScaleType.FIT_XY);
        separator.setImageResource(R.drawable.separator);
  	 		        		 
    	return separator;
    }
    
    
    /**
     * Hides all four sections and points all four chevrons down; it changes only visibility and
     * images, not the toggles' stored flags. It is called only from the header tap handlers, while
     * the fragment's view exists.
     */
    private void minimiseAll() {
		View view = getView();
		
        LinearLayout journeyView = (LinearLayout) view.findViewById(R.id.journeyTable);
        LinearLayout badgeView = (LinearLayout) view.findViewById(R.id.badgeProgress);
        LinearLayout earnedView = (LinearLayout) view.findViewById(R.id.earnedBadge);
        LinearLayout goalsView = (LinearLayout) view.findViewById(R.id.goals);

        journeyView.setVisibility(LinearLayout.GONE);
    	badgeView.setVisibility(LinearLayout.GONE);
    	earnedView.setVisibility(LinearLayout.GONE);
    	goalsView.setVisibility(LinearLayout.GONE);
    	
        ImageView rjChevron = (ImageView) view.findViewById(R.id.rjChevron);
    	ImageView bpChevron = (ImageView) view.findViewById(R.id.bpChevron);
    	ImageView ebChevron = (ImageView) view.findViewById(R.id.ebChevron);
    	ImageView gChevron = (ImageView) view.findViewById(R.id.gChevron);
    	rjChevron.setImageResource(R.drawable.icon_chevron_down);
    	bpChevron.setImageResource(R.drawable.icon_chevron_down);
    	ebChevron.setImageResource(R.drawable.icon_chevron_down);
    	gChevron.setImageResource(R.drawable.icon_chevron_down);
    }
    

}
