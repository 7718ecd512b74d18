/*
 * Builds a popup menu of actions for one comment on a world annotation and carries out the chosen
 * action. The caller sets the comment, its list position and the annotation, then attaches the
 * listener from getListener to a view. Each click builds a fresh popup whose entries depend on the
 * current user's nickname. Choosing delete hands the comment and position to the shared
 * CommentRenderer, while choosing report asks for confirmation and then opens a mail chooser whose
 * body carries the comment's identifiers.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.ZListPopupWindow;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.Comment;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.social.MissingAuthorizationException;

public class CommentDropDown {
	
	WorldAnnotation worldAnnotation;
	Comment comment;
	/**
	 * Starts non-null so the equals calls in the click handler have a receiver even when the
	 * lookup in the constructor fails.
	 */
	String uniqueNickName = "";
	ZListPopupWindow mListPopupWindow;
	private CommentRenderer commentRenderer;
	
	/**
	 * Resources and both labels are read once per instance; the click handler tells the chosen
	 * action apart only by comparing the tapped item's text with these labels.
	 */
	Resources res = MainApplication.getAppContext().getResources();
	String DELETE = res.getString(R.string.delete);
	String REPORT_THIS = res.getString(R.string.report_this);
	
	/**
	 * If the user data lookup throws, uniqueNickName stays empty; the renderer is still
	 * assigned.
	 */
	public CommentDropDown(CommentRenderer commentRenderer)
	{
		this.commentRenderer = commentRenderer;
		try {
			
			UserData ud = AndroidZalneroAPIHelper.getUserData();
			uniqueNickName = ud.userNickName.uniqueNickName;
			
		} catch (Exception e) {
			// user data unavailable; the user stays without a nickname
		}
		
	}
	
	/**
	 * Must be called before the listener fires, since onClick reads the comment's fields and the
	 * delete path passes this position on to the renderer.
	 */
	public void setComment(Comment comment, int position)
	{
		this.comment = comment;
		this.position = position;
	}
	
	public void setWorldAnnotation(WorldAnnotation worldAnnotation)
	{
		this.worldAnnotation = worldAnnotation;
	}
	
	public View.OnClickListener getListener()
	{
		return new View.OnClickListener() {
			
			  @Override
			  public void onClick(final View v) {
				  
				  	List<String> list = new ArrayList<String>();
				  
					// Delete is offered only when the current nickname matches the comment's
					// author, the annotation's author or one of two fixed nicknames;
					// worldAnnotation must already be set or this check fails. Report is always
					// added, so the list holds either one or two entries.
					if(uniqueNickName.equals(comment.userNickname.uniqueNickName) || 
					   uniqueNickName.equals(worldAnnotation.annotatingUserNickName.uniqueNickName) ||
					   uniqueNickName.equals("jordan") ||
					   uniqueNickName.equals("casey"))
					{
						list.add(DELETE);
					}
					list.add(REPORT_THIS);
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(), 
	                android.R.layout.simple_list_item_1, 
	                list);
					
					// A new popup is made on every click and kept in the field so the item
					// listener below can dismiss it.
					mListPopupWindow = new ZListPopupWindow(MainApplication.getCurrentActivityAppContext());
					mListPopupWindow.setBackgroundDrawable(res.getDrawable(R.drawable.fullscreendropdown_bg));
					mListPopupWindow.setModal(true);
					mListPopupWindow.setContentWidth(500);
					mListPopupWindow.setAdapter(adapter);
					mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						  @Override
						  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						  
							// The position parameter here is the row in the popup and shadows the
							// field, which is why the delete call uses
							// CommentDropDown.this.position for the comment's list position.
							String item = (String) parent.getItemAtPosition(position);
							
						    if(item.equals(REPORT_THIS))
						     reportThis(comment);
						    else 
						    	if(item.equals(DELETE))
						    		deleteComment(comment, CommentDropDown.this.position);
						    
							// Runs after either action, and also when the item matches neither
							// label.
							mListPopupWindow.dismiss();
						  } 
					});
					mListPopupWindow.setAnchorView(v);
					mListPopupWindow.show();
					
				}
		  };
	}
	
	/**
	 * The renderer receives both the comment and its position, so any removal from the displayed
	 * list is left to it.
	 */
	private void deleteComment(Comment comment, int position)
	{	  
		commentRenderer.deleteComment(comment, position);
	}
	   		
	int position;
		
	/**
	 * Static, so it works only from the comment passed in. Nothing is shown when the comment is
	 * null, and if the authorisation check throws MissingAuthorizationException the exception is
	 * swallowed and no dialog appears.
	 */
	private static void reportThis(Comment comment)
	{
		try {
			AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER,AuthorisationTypes.AUTHENTICATED_CLIENT);
			
			if(comment != null)
			{
				AlertDialog.Builder myAlertDialog;
				
				// Below API level 14 the builder gets the plain activity context; from 14 on that
				// context is wrapped with the app's dialog style.
				if(Build.VERSION.SDK_INT < 14)
					myAlertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
				else 
			          myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));


			    myAlertDialog.setTitle(R.string.report_title);
			    myAlertDialog.setMessage(R.string.report_message);

			    myAlertDialog.setPositiveButton(R.string.report,
			            new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface arg0, int arg1) {

			                            Log.i(CommentDropDown.class.toString(), "Reporting : " + comment.guid);
			                            
			                            /* Create the Intent */
			                  	      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			                  	      /* Fill in its information */
			                  	      emailIntent.setType("message/rfc822");
			                  	      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"report@mail.example"});
			                  	      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,MainApplication.getAppContext().getString(R.string.inappropriate_content));
			                  	      String body = MainApplication.getAppContext().getResources().getString(R.string.inappropriate_content_mailbody);
			                  	      
			                  	      // The body is the localised intro text followed by one line
			                  	      // each for the annotation GUID, the comment GUID and the
			                  	      // comment text, then a blank line and the localised reason
			                  	      // text.
			                  	      body += "\nStapp-GUID: " + comment.worldAnnotationGuid;
			                  	      body += "\nComment-GUID: " + comment.guid;
			                  	      body += "\nComment Text:  " + comment.commentBody + "\n\n"; 
			                  	      body += MainApplication.getAppContext().getResources().getString(R.string.inappropriate_content_reason);
			                  	      
			                  	      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,body);
			                  	      
			                  	   
			                  	      try
			                  	      {
			                  	    	  // Wrapping the intent in a chooser lets the user pick a
			                  	    	  // mail app; if no activity can take it, a short toast is
			                  	    	  // shown instead.
			                  	    	  MainApplication.getCurrentActivityAppContext().startActivity(Intent.createChooser(emailIntent, MainApplication.getAppContext().getString(R.string.send_mail)));
			                  	      }
			                  	      catch (ActivityNotFoundException e)
			                  	      {
			                  	    	 Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.no_email_clients_installed, Toast.LENGTH_SHORT).show();
			                  	    	 e.printStackTrace();
			                  	      }
			                    }
			            });

			    myAlertDialog.setNegativeButton(R.string.cancel,
			            new DialogInterface.OnClickListener() {
			                    // Left empty because pressing the button already closes the
			                    // dialog.
			                    public void onClick(DialogInterface arg0, int arg1) {
	
			                    }
			            });
			    myAlertDialog.show();
			}
		} catch (MissingAuthorizationException e) {
		}
		
		
	}
	
}
