/*
 * Draws a marker label onto an Android Canvas: a rounded bar, optionally with a pin tip, an icon
 * in its left cap, then a title and a smaller subtitle. The public draw copies title, subtitle and
 * icon name from the view model and picks a route by the type of model.object. Each route ends in
 * the private draw, which builds the outline path, fills and strokes it, paints the icon and
 * writes the texts. getLabelWidth uses the same text metrics and gaps, so the outline's right cap
 * sits just past the text. The paints, textBoundsRect and mIconName are shared across calls; draw
 * changes paint colours as it goes and clears mIconName when it finishes.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.zendelix.location3.EmptyPlace;
import com.zendelix.location3.GeoPoint;
import com.zendelix.location3.Marker2;
import com.zendelix.location3.Place;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.dummys.VRBitmapCache;
import com.zendelix.skyline.main.opengl.labels.Label3D;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.misc.ScreenUtils;

public class VELabelView {
	
	/**
	 * NOTWP marks a label that is not a route waypoint; the other three values are compared both
	 * with the waypoint type of route points and with Marker2 ranks.
	 */
	public static final int WAYPOINT_TYPE_NOTWP = -1;
	public static final int WAYPOINT_TYPE_START = 1;
	public static final int WAYPOINT_TYPE_END = 2;
	public static final int WAYPOINT_TYPE_MID = 3;
	
	Paint fillPaint;
	Paint whitePaint;
	Paint whitePrimText;
	Paint whiteSecondText;
	Paint whitePrimTextBold;
	Context context;
	/**
	 * Bar height in pixels; the outline is inset by mPadding on every side inside this
	 * square-ended box.
	 */
	int mHeight = 0;
	/**
	 * Scratch rectangle reused by every getTextBounds call, so widths must be read before the next
	 * measurement overwrites it.
	 */
	Rect textBoundsRect = new Rect();
	String mName = null;
	String mDistance = null;
	Paint dbgPaint;
	/**
	 * Icon for the label being drawn; it is set before each draw and cleared at the end of the
	 * private draw.
	 */
	String mIconName = null;
	Paint poiOutlinePaint;
	String dbgText = "Test";
	Paint greyCircle;
	Paint iconPaint;
	Double mRotationAngle = 0.0;
	int mPadding ;
	private VEBaseMarkerViewModel model;
	private Label3D label;
	boolean boldText = false;

	
	
	public VELabelView(Context context) {
		super();
		this.context = context;
		
		init();
	}
	
	private void init()
	{
		mHeight = ScreenUtils.dp(32, context);
		mPadding = ScreenUtils.dp(4, context);
		poiOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int accentColor = 0xFFF7CC3D;

		poiOutlinePaint.setColor(accentColor);
		poiOutlinePaint.setStyle(Paint.Style.STROKE);
		poiOutlinePaint.setStrokeWidth(2);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(0xCC000000);
		fillPaint.setStyle(Paint.Style.FILL);
		
		whitePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setColor(0xFFFFFFFF);
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setStrokeWidth(2);

		whitePrimText = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePrimText.setColor(0xFFFFFFFF);
		// Text sizes are given in sp, so they follow the user's font scale, and are truncated to
		// whole pixels.
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
		whitePrimText.setTextSize(textSize);
		whitePrimText.setTypeface(Typeface.SANS_SERIF);
		
		whitePrimTextBold = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePrimTextBold.setColor(0xFFFFFFFF);
		int textSize2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
		whitePrimTextBold.setTextSize(textSize2);
		whitePrimTextBold.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		
		whiteSecondText = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteSecondText.setColor(0xFFFFFFFF);
		int textSize3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
		whiteSecondText.setTextSize(textSize3);
		whiteSecondText.setTypeface(Typeface.SANS_SERIF);

		
		greyCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		greyCircle.setColor(0xCC404040);
		greyCircle.setStyle(Paint.Style.FILL);

	
		iconPaint = new Paint();	
		// Image tint color
		int tintcolor = UserSettings.getInstance().getTextColor();
		// SRC_IN keeps the bitmap's alpha and replaces its colours with the tint, so plain-label
		// icons come out as one-colour shapes.
		iconPaint.setColorFilter(new PorterDuffColorFilter(tintcolor, PorterDuff.Mode.SRC_IN));
		
	}
	
	public void setName(String name, String distanceStr)
	{
		mName = name;
		mDistance = distanceStr;
	}
	
	/**
	 * mName and mDistance must both be set (non-null) before this call, since they are joined
	 * first. Width is name ink width, plus distance width and a 10dp gap, plus half a height and
	 * 4dp when an icon is set, plus one full height for the two end caps. For example, with height
	 * 64, name 100, distance 40, gap 20 and icon room 40, the result is 264. Both texts empty
	 * gives 0.
	 */
	public int getLabelWidth()
	{
		int width = 0;
		String dbgName = mName.concat(mDistance);
		if(dbgName.isEmpty()){
				return width;
		}
		
		if(mName != null && !mName.isEmpty()){
			whitePrimText.getTextBounds(mName, 0, mName.length(), textBoundsRect);
			width += textBoundsRect.width();
		}
		if(mDistance != null && !mDistance.isEmpty()){
			whiteSecondText.getTextBounds(mDistance, 0, mDistance.length(), textBoundsRect);
			width += textBoundsRect.width() + ScreenUtils.dpF(10,  context);
		}
		if(mIconName != null)
		{
			// width is an int, so adding this float sum truncates the fractional part.
			width += mHeight/2.0f + ScreenUtils.dp(4, context);
		}
		return width + mHeight;
	}
	
	public int getLabelHeight()
	{
		return mHeight;
	}
	
	public void setIconRotation(Double rotation)
	{
		mRotationAngle = rotation;
	}
	
	/**
	 * GeoPoint and EmptyPlace take their notes as the icon name. A Marker2 gets the fixed name
	 * only when its rank is START; any other rank, or any other type, leaves no icon.
	 */
	public void setIconFromObject(Place place)
	{
		String iconName = null;
		if(place instanceof GeoPoint){
			iconName = ((GeoPoint)place).getNotes();
		}
		if(place instanceof EmptyPlace)
		{
			iconName = ((EmptyPlace)place).getNotes();
		}
		if(place instanceof Marker2)
		{
			if(((Marker2)place).getRank() == WAYPOINT_TYPE_END || ((Marker2)place).getRank() == WAYPOINT_TYPE_MID ) 
			{
				iconName = null;
			}
			else 
			{
				if(((Marker2)place).getRank() == WAYPOINT_TYPE_START)
				{
					iconName  = "Hill";
				}
				else
				{
					iconName  = null;
				}
			}
		}
		setIcon(iconName);
	}
	private void setIcon( String iconName)
	{
		mIconName = iconName;
	}
	
	
	/**
	 * The label argument and model are stored on the object. Bold text is reset on each call and
	 * turned on only for END-ranked markers whose value 1 is exactly 50.0.
	 */
	public void draw(Canvas canvas , VEBaseMarkerViewModel model, Label3D label)
	{
		this.model = model;
		this.label = label;
		this.boldText = false;
		this.setName(model.titleString, model.subTitleString);
		this.setIconFromObject(model.object);

		if(model.object instanceof Marker2){
			if((((Marker2)model.object).getRank() == WAYPOINT_TYPE_END && ((Marker2)model.object).getValue(1) == 50.0))
				this.boldText = true;
			drawLabel(canvas, model);
		}
		
		// The route decides the style: a GeoPoint without a route is drawn as a POI pin, and one
		// on a route is drawn as a numbered waypoint.
		if(model.object instanceof GeoPoint && model.object.getRoute() ==  null){
			drawPOI(canvas, model);
		}
		
		if(model.object instanceof GeoPoint && model.object.getRoute() !=  null){
			drawRouteWp(canvas, model);
		}
		
		if(model.object instanceof EmptyPlace ){
			drawBuddy(canvas, model);
		}
	}
	
	
	private void drawLabel(Canvas canvas, VEBaseMarkerViewModel model)
	{
		// The rank doubles as markerType; rank 3 later selects the alternate fill colour. MID, END
		// and rank 0 get a plain bar without the pin tip.
		int labelType = ((Marker2)model.object).getRank();
		boolean pinSize =  true;
		if(((Marker2)model.object).getRank() == WAYPOINT_TYPE_MID || ((Marker2)model.object).getRank() == WAYPOINT_TYPE_END || ((Marker2)model.object).getRank() == 0 )
			pinSize = false;
		draw(canvas, false, pinSize, labelType, WAYPOINT_TYPE_NOTWP);
	}
	
	private void drawPOI(Canvas canvas, VEBaseMarkerViewModel model)
	{
		this.setIconFromObject(model.object);
		draw(canvas, true, true, 0, WAYPOINT_TYPE_NOTWP);
	}
	
	private void drawRouteWp(Canvas canvas, VEBaseMarkerViewModel model)
	{		
		this.setIconFromObject(model.object);

		// The index is made 1-based. A result of 0 or less matches no branch, so nothing is drawn.
		// For example, in a 5-point route, index 4 gives 5, which equals the count and is drawn as
		// the end, while index 2 gives 3 and is drawn as a mid point.
		int wpIdx = GeoPoint.indexOf(model.object.getLabel()) + 1;
		
		if(wpIdx == 1)
		{ // start
			draw(canvas, false, false, wpIdx, WAYPOINT_TYPE_START);
		}
		else if(wpIdx > 1)
		{
			if(wpIdx == model.object.getRoute().getPointCount())
			{ // end 
				draw(canvas, false, false, wpIdx, WAYPOINT_TYPE_END);
			}
			else
			{ // mid
				draw(canvas, false, false, wpIdx, WAYPOINT_TYPE_MID);
			}
		}
	}
	
	private void drawBuddy(Canvas canvas, VEBaseMarkerViewModel model)
	{
		this.setIconFromObject(model.object);
		draw(canvas, true, true, 0, WAYPOINT_TYPE_NOTWP);
	}
	
	/**
	 * drawPoi chooses the accent outline with a filled tip, and pinSize adds the tip to the
	 * outline. markerType is the number shown when a mid icon fails to load, and waypointType
	 * picks colours, icon handling and text colour.
	 */
	private void draw(Canvas canvas, boolean drawPoi, boolean pinSize, int markerType, int waypointType)
	{
		Path drawPath = new Path();
		RectF rectF = new RectF();
		RectF rectF2 = new RectF();
		Paint textPrim = whitePrimText;
				
		
		whitePrimText.getTextBounds(mName, 0, mName.length(), textBoundsRect);
		int labelWidth = textBoundsRect.width();
		// This is the baseline offset that centres the text on mHeight/2. For example, ascent -15
		// and descent 4 give (19)/2-4 = 5.5.
		float labelHeight = (whitePrimText.descent() - whitePrimText.ascent()) / 2 - whitePrimText.descent();
		
		// The default waypoint icon must be set before getLabelWidth, so the width includes room
		// for it.
		if (mIconName == null && waypointType != WAYPOINT_TYPE_NOTWP)
			mIconName = waypointType == WAYPOINT_TYPE_START ? VRBitmapCache.getStartWaypointIcon() : waypointType == WAYPOINT_TYPE_END ? VRBitmapCache.getFinishWaypointIcon() : VRBitmapCache.getDefaultWptIcon();
		int pinWidth =  getLabelWidth();
		
		rectF.set(mPadding, mPadding, mHeight - mPadding, mHeight - mPadding);
		
		if(pinSize) 
		{
			// Android angles run clockwise from 3 o'clock. This arc runs from 158 to 273 degrees,
			// leaving the lower-left of the cap open for the tip, whereas 90 to 270 is the full
			// left half.
			drawPath.addArc(rectF, 158, 115);			
		}
		else
		{
			drawPath.addArc(rectF, 90, 180);
		}
		
		drawPath.lineTo(pinWidth - (mHeight - mPadding), mPadding);
		// Right cap: a circle the same size as the left one, ending mPadding before pinWidth.
		rectF2.set(pinWidth - (mHeight - mPadding), mPadding, pinWidth - mPadding, mHeight - mPadding);
		drawPath.arcTo(rectF2, 270, 180);
		
		drawPath.lineTo(mHeight / 2, mHeight - mPadding);
		
		if(pinSize)
		{
			// The path continues 15 degrees past the bottom, then goes to the bottom-left corner.
			// close returns to the arc start at 158 degrees, which forms the tip.
			drawPath.arcTo(rectF, 90, 15, false);
			drawPath.lineTo(mPadding / 2, mHeight - mPadding / 2);
			drawPath.close();
		}
		
		if(drawPoi)
		{
			fillPaint.setColor(0xCC000000);			
			canvas.drawPath(drawPath, fillPaint);	
				
			poiOutlinePaint.setStyle(Paint.Style.STROKE);

			canvas.drawPath(drawPath, poiOutlinePaint);									
			
			Path arrowPath = new Path();
			// The wedge between 105 and 155 degrees and the corner point fills the tip solid in
			// the outline colour.
			arrowPath.addArc(rectF, 105, 50);

			arrowPath.lineTo(mPadding / 2, mHeight- mPadding / 2 );
			arrowPath.close();
			poiOutlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawPath(arrowPath, poiOutlinePaint);									
		}
		
		else { // no POI
			
			if(waypointType == WAYPOINT_TYPE_NOTWP)
			{
				if(markerType == 3)
					fillPaint.setColor(0xCC2A466D);
				else
					fillPaint.setColor(0xCC000000);			
				
				canvas.drawPath(drawPath, fillPaint);							
				whitePaint.setColor(0xFFFFFFFF);
				canvas.drawPath(drawPath, whitePaint);									
			}
			else if (WAYPOINT_TYPE_MID == waypointType )
			{
				fillPaint.setColor(0xFFFFFFFF);
				canvas.drawPath(drawPath, fillPaint);					
			}
			else if(WAYPOINT_TYPE_START == waypointType)
			{
				fillPaint.setColor(0xFFFFFFFF);
				canvas.drawPath(drawPath, fillPaint);					
				whitePaint.setColor(0xFF6DAA43);
				canvas.drawPath(drawPath, whitePaint);									
			}
			else if (waypointType == WAYPOINT_TYPE_END)
			{
				fillPaint.setColor(0xFFFFFFFF);
				canvas.drawPath(drawPath, fillPaint);					
				whitePaint.setColor(0xFFAA0000);
				canvas.drawPath(drawPath, whitePaint);	
			}				
		} // end draw no POI

		
		// suomyThickness is the x where the title starts: half the height with no icon, a full
		// height with one.
		float suomyThickness = mHeight / 2;	
		// For example, with height 64 and padding 8, this is 30. The circle behind the icon then
		// has radius 20 at (32,32), and the icon spans 17 to 47.
		float iconWidth = (mHeight - mPadding * 3) * 0.75f;

		// This shift depends only on mIconName, which already holds the default icon for
		// waypoint labels at this point, so their text is moved too.
		if (mIconName != null){
			suomyThickness += (float) (mHeight / 2);
		}

		// Draw icon 
		if (mIconName != null && waypointType == WAYPOINT_TYPE_NOTWP){
			// The save/restore pair keeps the rotation from leaking into the text drawn
			// afterwards.
			canvas.save();
			VRBitmapCache vrBitmapCache = new VRBitmapCache();

			Bitmap iconBitmap = vrBitmapCache.getVRIconWithoutCaching(context, mIconName, (int)iconWidth, false, false, false);
			if(iconBitmap != null)
			{
				greyCircle.setColor(UserSettings.getInstance().getFabColor());

				canvas.drawCircle(mHeight/2, mHeight/2, ((mHeight-mPadding*3)/2), greyCircle);

				Rect srcRect = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
				float centerOffset = mHeight/2-iconWidth/2.0f;
				float textSize = (mHeight-mPadding*3)*0.75f;
				RectF dstRect = new RectF(centerOffset, centerOffset, centerOffset+textSize, centerOffset+textSize);
				// Any non-null angle turns the icon by the stored value about the icon centre.
				// The turn is undone by restore.
				if(mRotationAngle != null)
				{
					canvas.rotate(mRotationAngle.floatValue(), mHeight/2, mHeight/2);
				}
				canvas.drawBitmap(iconBitmap, srcRect, dstRect, iconPaint);
			}
			canvas.restore();
		}
		else if (waypointType == WAYPOINT_TYPE_MID ){
			canvas.save();
			// Mid waypoints always get an icon (the default waypoint icon, set at the top of draw,
			// when none is set), and the marker number drawn as text if no bitmap loads.
			VRBitmapCache vrBitmapCache = new VRBitmapCache();
			int textSize = (int)((mHeight - mPadding*3)*0.75f);
			Bitmap iconBitmap = vrBitmapCache.getVRIconWithoutCaching(context, mIconName, textSize, true, false, false);
			if(iconBitmap != null)
			{
				greyCircle.setColor(0xFFFFFFFF);
				canvas.drawCircle(mHeight/2, mHeight/2, ((mHeight-mPadding*3)/2), greyCircle);
				
				Rect srcRect = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
				float centerOffset = mHeight/2-iconWidth/2.0f;
				float textSize2 = (mHeight-mPadding*3)*0.75f;
				RectF dstRect = new RectF(centerOffset, centerOffset, centerOffset+textSize2, centerOffset+textSize2);
				canvas.drawBitmap(iconBitmap, srcRect, dstRect, null);
			}
			else
			{
				greyCircle.setColor(0xFF0070C0);
				canvas.drawCircle(mHeight/2, mHeight/2, ((mHeight-mPadding*3)/2), greyCircle);
				float centerOffset = mHeight/2-iconWidth/2.0f;
				// The number is placed with the icon box: its left edge is at centerOffset and its
				// baseline at the box bottom.
				canvas.drawText(Integer.toString(markerType), centerOffset, iconWidth+centerOffset, whitePrimText);
			}
			canvas.restore();
		} else 	if (waypointType == WAYPOINT_TYPE_START || waypointType == WAYPOINT_TYPE_END)
		{
			canvas.save();
			// Start and end waypoints fall back to their own icons, set at the top of draw, when
			// none was set; if no bitmap loads, nothing is drawn in the cap.
			VRBitmapCache vrBitmapCache = new VRBitmapCache();
			int textSize = (int)((mHeight-mPadding*3)*0.75f);
			Bitmap iconBitmap = vrBitmapCache.getVRIconWithoutCaching(context, mIconName, textSize, true, false, false);
			if(iconBitmap != null)
			{			
				Rect srcRect = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
				float centerOffset = mHeight/2-iconWidth/2.0f;
				float textSize2 = (mHeight-mPadding*3)*0.75f;
				RectF dstRect = new RectF(centerOffset, centerOffset, centerOffset+textSize2, centerOffset+textSize2);
				canvas.drawBitmap(iconBitmap, srcRect, dstRect, null);
			}
			canvas.restore();
		}

		if(waypointType == WAYPOINT_TYPE_NOTWP)
		{ // draw inverted texts
			// The text paints are shared and waypoints turn them black, so plain labels reset them
			// to white each time.
			whitePrimText.setColor(0xFFFFFFFF);
			whiteSecondText.setColor(0xFFFFFFFF);
			canvas.drawText(mName, suomyThickness, mHeight/2+labelHeight, boldText?whitePrimTextBold:whitePrimText);
			canvas.drawText(mDistance, suomyThickness+labelWidth+ScreenUtils.dpF(10,  context), mHeight/2+labelHeight, whiteSecondText);
		}
		else
		{
			whitePrimText.setColor(0xFF000000);
			whiteSecondText.setColor(0xFF000000);					
			// textPrim is the same object as whitePrimText, so it is black here, and waypoint
			// titles are never bold.
			canvas.drawText(mName, suomyThickness, mHeight/2+labelHeight, textPrim);
			canvas.drawText(mDistance, suomyThickness+labelWidth+ScreenUtils.dpF(10,  context), mHeight/2+labelHeight, whiteSecondText);
		}
		// Clearing the icon keeps a default waypoint icon from carrying over to the next label
		// drawn by this instance.
		mIconName = null;
	}
	
}
