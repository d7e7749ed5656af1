import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

	public class RiadaBillboard extends RiadaJfc3 {

	// Constants
	private final static int FIELD_COUNT = 10;
	private static final int SCHEDULE_FIELDS = 6;
	private final static int EFFECT_COUNT = 24;

	// Images
	private int baseBuffer[] = null; // The current display buffer
	private int frameBuffer[] = null; // A buffer for new images as they are loaded
	private int scratchBuffer[] = null; // Scratch buffer used when copying regions
	private int tempBuffer[] = null; // A buffer for containing temporary results
	Image frames[] = null; // List of frames to play before the next image is displayed

	// Database
	private Vector records = null; // List of all records that the user defines in the current database
	private int recordCount = 0; // Number of records: usually = records.size();
	private Vector imageList = null; // Alternating entries of image and image name
	private Vector schedule = null; // User-level schedule, based on all parameters.

	// Threads
	private Thread worker = null; // Main thead
	private Thread refresher = null; // Refresh thread (draws on screen)

	// Calculated settings
	private Rectangle clipArea = null; // The drawing area for billboard images

	// Engine settings
	private boolean borderSmooth;
	private int borderSize;
	private int borderStyle;
	private Color borderTopColor;
	private Color borderMidColor;
	private Color borderBotColor;
	private int frameSize;
	private Color frameColor;
	private int hMargin; // Margin for center of billboard, in pixels (ie within border and frame)
	private int vMargin; // Margin for center of billboard, in pixels (ie within border and frame)
	private int smoothSteps; // Percentage of steps to use based on quality and speed.
	private int durationMs; // Length of time for an image transition.
	private int waitMs; // Length of time to wait before next image appears.
	private int cursor; // Custom cursor to use
	private int mode; // Display mode (sequential or random)
	private Color bgColor; // Background (and horizontal bar)

	// Editor Passback Parameters (for Run())
	private int currentIndex = -1; // Current index within the schedule
	private int previousIndex = -1; // Previous index within the schedule
	private int lastEffect = -1; // Last effect, to ensure it is never repeated
	
	// Easy access variables / caches
	private Random random = null; // For generating random numbers
	private int frameDelay = 0; // Amount of time between frames
	private Dimension contentSize; // Size of actual content (within borders and margins)
	private boolean framesReady = false; // Indicates if the first batch of frames are ready

	private boolean pressed = false; // Button down state

	private int mouseY = -1; // Last mouse "Y" position
	private int mouseX = -1; // Last mouse "X" position
	private int pressY = 0; // Mouse "Y" position when the button went down
	private int pressX = 0; // Mouse "X" position when the button went down

	private MediaTracker mediaTracker = null; // Determines when images are ready to be put on the screen

	// Class-Specific Database Parameters	
	private String defaultParams = 
		"borderTopColor,16777160,borderMidColor,16776960,borderBotColor,3618560,frameSize,0,frameColor,0,borderSize,0,"+
		"borderSmooth,1,borderStyle,0,smooth,100,wait,3000,duration,750,bgColor,16776960,mode,0,cursor,0,hMargin,0,vMargin,0";

		public RiadaBillboard(){
			requiredLibrary = "1.03";
			productName = "RiadaBillboard";
			productCode = "006";
		}

		//----------------------------------------------------------------------
		// Applet Information String
		//----------------------------------------------------------------------
		public String getAppletInfo(){
			return "RiadaBillboard Copyright \u00A9 1997-2000, Example Software Pty. Ltd. (http://www.vendor.example)";
		}

		//----------------------------------------------------------------------
		// Initialize the applet
		//----------------------------------------------------------------------
		public void init(){
			setBackground(Color.black);
			show();
			// The tracker and imageList must exist before any call to addImage.
			mediaTracker = new MediaTracker(this);
			random = new Random(System.currentTimeMillis());
			super.init();
		}

		//----------------------------------------------------------------------
		// Start the applet
		//----------------------------------------------------------------------
		public void start(){
			super.start();
			// The schedule, settings and buffers are built before the worker thread starts reading
			// them.
			reloadSchedule();
			Script( "OnInitialize", true );
			if (worker == null){
				worker = new Thread(this);
				worker.start();
			}
			if (refresher == null){
				refresher = new Thread(this);
				refresher.start();
			}	
		}

		//----------------------------------------------------------------------
		// Stop the applet
		//----------------------------------------------------------------------
		public void stop(){
			Script( "OnStop", true );
			super.stop();

			// Stop threads
			if (worker != null){
				worker.stop();	
				worker = null;
			}
			if (refresher != null){
				refresher.stop();
				refresher = null;
			}
			System.gc();
		}

		//----------------------------------------------------------------------
		// Populate the screen with the background image
		//----------------------------------------------------------------------
		private void drawBackground( Graphics g ) {
			g.setColor (bgColor);
			g.fillRect (0, 0, projectSize.width, projectSize.height);
			drawBorder (g, borderTopColor, borderMidColor, borderBotColor, frameSize, 
				frameColor, borderSize, borderSmooth, borderStyle, new Rectangle (0, 0, projectSize.width, projectSize.height));
		}

		//----------------------------------------------------------------------
		// Paints the contents of offScreen onto the screen
		//----------------------------------------------------------------------
		private void flushOffscreen( Graphics g ) {
			if (!advertising){
				// Holds the same lock as paint, so a frame is never half-copied while the screen
				// is drawn.
				synchronized (offGraphics){
					offGraphics.drawImage (appletImage, 0, 0, null);
				}
				repaint();
			}
		}

		//----------------------------------------------------------------------
		// Draw a frame onto the screen
		//----------------------------------------------------------------------
		private void drawFrame( Graphics g, Image img, boolean lockDisplay ){
			if (img != null){
				// A negative size means it is not yet known, so nothing is drawn.
				if (img.getWidth(this) < 0 || img.getHeight(this) < 0){
					return;
				}
				drawBackground( g );
				if (lockDisplay) g.clipRect (clipArea.x, clipArea.y, clipArea.width, clipArea.height);
				// bgColor fills any transparent pixels of the image.
				g.drawImage( img, hMargin + frameSize + borderSize, vMargin + frameSize + borderSize, bgColor, this);
				flushOffscreen (g);
			}
		}

		//----------------------------------------------------------------------
		// This method is called occasionally as an image is being loaded from
		// disk, etc.
		//----------------------------------------------------------------------
		public boolean imageUpdate (Image img,int flags,int x,int y,int w,int h){
			int index = -1;
			// Images sit at even slots of imageList. Image i is at slot 2i and its name at slot 2i
			// + 1, and i is also its MediaTracker ID.
			for(int i = 0; i < imageList.size(); i+=2){
				if (imageList.elementAt(i) == img){
					index = i / 2;
					break;
				}
			}
			if ((flags & ERROR) != 0){
				return true;
			}

			// Redraw the current image once a frame or the whole image has arrived.
			if ((flags & (FRAMEBITS | ALLBITS)) != 0){
				// Redraws happen only after the first batch of frames has played, and only for the
				// image of the current schedule entry. This lets animated images keep updating.
				if (worker != null && framesReady 
						&& index != -1
						&& currentIndex >= 0 && currentIndex < schedule.size()
						&& index == getScheduleInt(currentIndex, 0)){
					Graphics g = appletImage.getGraphics();
					drawFrame( g, img, true );
					g.dispose();
				}
			}

			// Returning true keeps updates coming until the whole image has arrived.
			return (flags & ALLBITS) == 0;
		}
		//----------------------------------------------------------------------
		// Returns the image at the given index, optionally waiting for it to load
		//----------------------------------------------------------------------
		private Image loadImage( int index, boolean wait ){
			if (index < 0 || index * 2 >= imageList.size()) return null;
			Image img = (Image)imageList.elementAt(index * 2);
			if (img == null) return null;
			else{ // Try to load image

				// Return immediately if there is an error with the image
				if ((mediaTracker.statusID(index, true) & MediaTracker.ERRORED) != 0){
					Message ("Problem loading image '" + imageList.elementAt(index * 2 + 1) + "'");
					// Clearing the slot makes every later call return null at once, without
					// repeating the message.
					imageList.setElementAt(null, index * 2);
					return null;
				}

				// If requested, wait for image to finish loading
				if (wait){
					prepareImage( img, this );
					try{
						mediaTracker.waitForID( index );
					} catch( InterruptedException e ) {}
				}

				return img;
			}
		}	

		//----------------------------------------------------------------------
		// Add image to list based on file name or full URL
		//----------------------------------------------------------------------
		private void addImage( String name ){
			Image img = null;
			for (int i = 0; i < imageList.size(); i += 2){
				if (((String)imageList.elementAt(i+1)).equals(name)){
					img = (Image)imageList.elementAt(i);
				}
			}
			if (img == null){
				img = this.getImage( getDocumentBase(), name );
				// The ID is taken before the pair is appended, so it equals the image's position
				// in imageList / 2. A repeated name reuses the earlier Image and is not registered
				// with the tracker again.
				mediaTracker.addImage( img, imageList.size() / 2 );
				mediaTracker.statusID( imageList.size() / 2, true );
			}
			// A pair is appended even for a repeated name, so image indexes follow the order of
			// the names in "Images".
			imageList.addElement( img );
			imageList.addElement( name );
		}

		//----------------------------------------------------------------------
		// Return next index (random, etc)
		//----------------------------------------------------------------------
		private int nextIndex( int idx ){
			int newIndex = 0;
			// With fewer than two entries, the first entry, 0, is returned.
			if (schedule.size() > 1){
				if (mode == 0){ // Sequential
					newIndex = (idx + 1 < schedule.size() ? idx + 1 : 0);
				} else { // Random
					// Math.rint of a value in [0, n - 1) gives 0 to n - 1, and the two end indexes
					// come up half as often. A pick equal to previousIndex moves on by one,
					// wrapping to 0.
					newIndex = (int)Math.rint(random.nextFloat() * (schedule.size() - 1));
					if (newIndex == previousIndex) newIndex = (newIndex + 1 < schedule.size() ? newIndex + 1 : 0);
				}
			}
			return newIndex;
		}

		//----------------------------------------------------------------------
		// Run applet - clean up as necessary
		//----------------------------------------------------------------------
		public void run(){
			super.run();
			// Both threads run this method. Only the worker plays transitions; the refresher stops
			// after super.run().
			if (Thread.currentThread() == worker){ // Main thread
				int currentImage = -1;
				int lastImage = -1;

				// Make sure we're clean from the end of loading
				Graphics g = appletImage.getGraphics();
				drawBackground(g);
				flushOffscreen( g );
				g.dispose();

				currentImage = nextIndex( lastImage );
				applyEffect( currentImage );

				// Call OnStart
				Script( "OnStart", true );

				// The rest
				while (Thread.currentThread() == worker){

					// Save previous variables and get ready to display stuff
					previousIndex = currentIndex = currentImage;

					// frames stays null when applyEffect failed, and then this entry is skipped.
					if (frames != null){ // Draw the first set of frames
						Graphics g2 = appletImage.getGraphics();
						for (int i = 0; i < frames.length; i++){
							drawFrame( g2, frames[i], false );
							Pause( frameDelay );
						}
						g2.dispose();
						framesReady = true;

						long nowTime = System.currentTimeMillis();
						// The guard allows for a reload (action 51) that shrank the schedule. The
						// wait is the global wait plus the entry's delay, and never less than 1
						// ms.
						if (currentImage < schedule.size()) Pause(Math.max(1L, waitMs + 
							getScheduleInt(currentImage, 3) - (System.currentTimeMillis() - nowTime)));
					}

					// Move to next image
					currentImage = nextIndex(currentImage); // Get next image
					// Frames for the next entry are built while the current picture stays on
					// screen.
					applyEffect( currentImage );
					lastImage = currentImage;

					// Cleared so that imageUpdate does not redraw while the next transition plays.
					framesReady = false;
				}
			}
		}

		//----------------------------------------------------------------------
		// Returns true if the value was successfully loaded, and false if not.
		//----------------------------------------------------------------------
		protected boolean ReadParams( boolean actionUseDefaults ){
			if (actionUseDefaults)
			{
				ReadTokens (defaultParams);
				// Allocate memory and initialize
				records = new Vector(5, 5);

			imageList = new Vector(0, 2);

			recordCount = 0;

			}

		// Image names are separated by "|". Without defaults, new names are appended to the
		// existing list.
		StringTokenizer token = new StringTokenizer(ParamGet("Images"), "|");

		while (token.hasMoreTokens()){
			addImage( token.nextToken() );
		}

		return true;
	}

	//--------------------------------------------------------------------------
	// Reduces flickering by drawing the offscreen
	//--------------------------------------------------------------------------
	public void paint(Graphics g){
		if (offImage == null || offGraphics == null) return;

		synchronized (offGraphics){
			g.drawImage (offImage, 0, 0, null);
		}
	}

	//--------------------------------------------------------------------------
	// Make sure background is not cleared, or always filled in.
	//--------------------------------------------------------------------------
	public final void update(Graphics g){
		// Skips clearing the background so that drawing does not flicker.
		paint (g);
	}

	//--------------------------------------------------------------------------
	// Gradual color increment
	//--------------------------------------------------------------------------
	private int blendColor(int rgb1, int rgb2, int step, boolean shrinkIncrement){
		// Returns rgb1 moved toward rgb2 on each channel, always opaque. With shrinkIncrement the
		// move is step/255 of the gap; without it the move is gap/step, so step must not be 0
		// there. For example, r1 = 0, r2 = 200 and step 4 give 50.
		int r1, g1, b1, rd1, gd1, bd1;
		int r2, g2, b2;

		// Get color components
		r1 = (rgb1 & 0x00FF0000) >> 16;
		g1 = (rgb1 & 0x0000FF00) >> 8;
		b1 = rgb1 & 0x000000FF;
		r2 = (rgb2 & 0x00FF0000) >> 16;
		g2 = (rgb2 & 0x0000FF00) >> 8;
		b2 = rgb2 & 0x000000FF;

		// Calculate color increments based on color difference
		if (shrinkIncrement){

			// Just get the percentage
			double value = step / (double)255;
			rd1 = (int)(Math.abs(r2 - r1) * value);
			gd1 = (int)(Math.abs(g2 - g1) * value);
			bd1 = (int)(Math.abs(b2 - b1) * value);
		} else {

			// Just get the whole amount only.
			rd1 = Math.abs(r2 - r1) / step;
			gd1 = Math.abs(g2 - g1) / step;
			bd1 = Math.abs(b2 - b1) / step;
		}

		// Return the color part
		return 0xFF000000 | 
		((r2 < r1 ? r1 - rd1 : r1 + rd1) << 16) |
		((g2 < g1 ? g1 - gd1 : g1 + gd1) << 8) |
		(b2 < b1 ? b1 - bd1 : b1 + bd1);
	}

	//--------------------------------------------------------------------------
	// Draw a border in first, then mid, and so on and so forth.
	//--------------------------------------------------------------------------
	private void drawBorder( Graphics g, Color c1, Color c2, Color c3, int fw, Color fc, int w, boolean smooth, int style, Rectangle rect ){
		int outerWidth = 0, innerWidth = 0;

		// We need to draw a frame in this color
		if (fw > 0){
			drawBorder( g, fc, fc, fc, 0, Color.black, fw, false, 2, rect );
			// The caller's rectangle is shrunk in place, so later bands draw inside the frame.
			rect.grow (- fw, - fw);
		}

		// Styles other than 0 to 4 draw nothing here, but the frame above is still drawn.
		switch (style){
		case 0: // No border
			break;
		case 1: // Flat
			drawBorder( g, c2, c2, c2, 0, Color.black, w, false, 2, rect );
			break;
		case 3: // Invert
			// Splits w into an outer and an inner band. For example, w = 5 gives 2 and 3, with the
			// colour order reversed on the inner band.
			outerWidth = w / 2;
			innerWidth = w - outerWidth;
			drawBorder( g, c1, c2, c3, 0, Color.black, outerWidth, smooth, 2, rect );
			rect.grow (- outerWidth, - outerWidth);
			drawBorder( g, c3, c2, c1, 0, Color.black, innerWidth, smooth, 2, rect );
			break;
		case 4: // Triple
			outerWidth = w / 3;
			innerWidth = outerWidth;
			int remainder = w % 3;

			// The three bands always add up to w. For example, w = 7 gives 2 + 3 + 2 and w = 8
			// gives 3 + 2 + 3. The middle band is flat in the middle colour.
			outerWidth += remainder / 2;
			if (remainder % 2 != 0) innerWidth += 1;
			drawBorder( g, c1, c2, c3, 0, Color.black, outerWidth, smooth, 2, rect );
			rect.grow (- outerWidth, - outerWidth);
			drawBorder( g, c1, c2, c3, 0, Color.black, innerWidth, smooth, 1, rect );
			rect.grow (- innerWidth, - innerWidth);
			drawBorder( g, c3, c2, c1, 0, Color.black, outerWidth, smooth, 2, rect );
			break;
		case 2: // Stair
			Color topColor = c1, midColor = c2, bottomColor = c3;
			// With smooth on, ring i blends toward the middle colour by 1/(w + 1 - i) of the gap
			// that remains. For w = 3 that is 1/4, 1/3, then 1/2.
			int steps = w + 1;

			// Each pass draws a one-pixel ring inset by i. Its top and left edges use topColor,
			// and its bottom and right edges use bottomColor.
			for (int i = 0; i < w; i++){
				if (smooth){
					topColor = new Color( blendColor( topColor.getRGB(), midColor.getRGB(), steps, false ) );
					bottomColor = new Color( blendColor( bottomColor.getRGB(), midColor.getRGB(), steps, false ) );
					steps--;
				}
				g.setColor( topColor );
				g.drawLine( rect.x + i, rect.y + i, rect.x + rect.width - i - 1, rect.y + i );
				g.drawLine( rect.x + i, rect.y + i, rect.x + i, rect.y + rect.height - i - 1 );
				g.setColor( bottomColor );
				g.drawLine( rect.x + i, rect.y + rect.height - i - 1, rect.x + rect.width - i - 1, rect.y + rect.height - i - 1 );
				g.drawLine( rect.x+rect.width - i - 1, rect.y + i, rect.x + rect.width - i - 1, rect.y + rect.height - i - 1 );
			}
			break;

	}	
}

//--------------------------------------------------------------------------
// Returns a record field
//--------------------------------------------------------------------------
private Object getRecordField( int record, int field ) {
	return ((Object[])records.elementAt(record))[field];
}

//--------------------------------------------------------------------------
// Returns a record field as a string
//--------------------------------------------------------------------------
private String getRecordString( int record, int field ) {
	return (String)getRecordField( record, field );
}

//--------------------------------------------------------------------------
// Returns a record field as an integer (zero if it is not a number)
//--------------------------------------------------------------------------
private int getRecordInt( int record, int field ) {
	try {
		// Values are stored as strings, and a non-number reads as 0.
		return Integer.parseInt(getRecordString( record, field ));
	} catch (NumberFormatException e){
		return 0;
	}
}

//--------------------------------------------------------------------------
// Sets a record field from an integer
//--------------------------------------------------------------------------
private void setRecordInt( int record, int field, int value ) {
	setRecordField( record, field, Integer.toString(value) );
}

//--------------------------------------------------------------------------
// Sets a field in the current record.  The field that was specified must be
// a valid field.  Returns false if the field is invalid, and true if valid.
//--------------------------------------------------------------------------
private boolean setRecordField( int record, int field, Object value ){
	// Fields at FIELD_COUNT or above are refused and leave the record unchanged.
	if (field >= FIELD_COUNT) return false;
	((Object[])records.elementAt(record))[field] = value;
	return true;
}

//--------------------------------------------------------------------------
// Appropriately types and returns schedule item
//--------------------------------------------------------------------------
private String getScheduleString( int index, int field ) {
	return (String)((Object[])schedule.elementAt(index))[field];
}

//--------------------------------------------------------------------------
// Appropriately types and returns schedule item
//--------------------------------------------------------------------------
private int getScheduleInt( int index, int field ) {
	return ((Integer)((Object[])schedule.elementAt(index))[field]).intValue();
}

//--------------------------------------------------------------------------
// Returns the schedule entry at the given index
//--------------------------------------------------------------------------
private Object[] getScheduleEntry( int index ) {
	return ((Object[])schedule.elementAt(index));
}

//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
// Builds the transition frames for a schedule entry
//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
private boolean applyEffect( int index ) {

	// Cleared first so that a failed build leaves nothing to play.
	frames = null;

	// Now set up the new image
	if (index >= schedule.size()) return false;
	int effect = getScheduleInt( index, 1 );
	int effectArg = 0;
	int moveWidth = contentSize.width, moveHeight = contentSize.height;
	int srcOffset = 0, destOffset = 0;
	int segments = 10;

	double quality = smoothSteps / 100.0;
	// The entry's duration is added to the global one and clamped at 0.
	int scheduleTime = Math.max(0, durationMs + getScheduleInt( index, 2 ));
	Image img = loadImage( getScheduleInt( index, 0 ), true );

	if (img == null) return false;

	int width = img.getWidth(this);
	int height = img.getHeight(this);

	if (width < 0 || height < 0){
		return false;
	}

	// Fill buffer with background color first

	for (int i = 0; i < frameBuffer.length; i++){
		// Pre-filled with the background so that an image smaller than the content area shows
		// background around it.
		frameBuffer[i] = 0xFF000000 | bgColor.getRGB();
	}

	// The image is grabbed at the top-left corner with the content width as the stride. Anything
	// beyond the content size is cropped.
	PixelGrabber grab = new PixelGrabber( 
		img, 0, 0, Math.min(width, contentSize.width), Math.min(height, contentSize.height), 
		frameBuffer, 0, contentSize.width);

	try {
		grab.grabPixels( 120000 );
	} catch ( InterruptedException ie ){ // Couldn't load images
		return false;
	}

	// Now erase the non-opaque portion of the image

	for (int i = 0; i < frameBuffer.length; i++){
		// Any pixel that is not fully opaque is replaced by the background colour.
		if ((frameBuffer[i] & 0xFF000000) != 0xFF000000){
			frameBuffer[i] = 0xFF000000 | bgColor.getRGB();
		}
	}

	// tempBuffer starts as the old picture. The box and split effects paint onto it.
	System.arraycopy( baseBuffer, 0, tempBuffer, 0, baseBuffer.length );

	// Handle "smart select" (26) 

	if (effect == 26){
		// Smart repeats the last fixed effect. Since a random pick stores 25 in lastEffect, smart
		// after a random pick picks at random again.
		effect = (lastEffect == -1 ? 25 : lastEffect);
	}

	// Handle "random" (25)

	if (effect == 25){
		// Math.rint of a value in [0, 24) gives 0 to 24, and 24 is Wipe grid. A pick equal to
		// lastEffect moves to the next effect, wrapping after 24 to 0.
		effect = (int)Math.rint(random.nextDouble() * EFFECT_COUNT);

		// Make sure the next effect is not the same as the last one
		if (effect == lastEffect) effect = (effect + 1 > EFFECT_COUNT ? 0 : effect + 1);
		// Storing 25 makes the repeat check above apply only when the previous entry used a fixed
		// effect.
		lastEffect = 25;
	} else lastEffect = effect;

	// Make the frames

	switch( effect ){
	case 0: // Cut
		frames = new Image[ 1 ];
		frames[0] = toImage( frameBuffer );
		frameDelay = scheduleTime;
		break;
	case 1: // Push left
	case 2: // Push right
	case 5: // Slide left
	case 6: // Slide right
	case 9: // Wipe left
	case 10: // Wipe right
		// (int)(25 * quality) frames, and at least one, are used, so the smooth percentage scales
		// the count. The default of 100 gives 25 frames.
		frames = new Image[ Math.max(1, (int)(25 * quality)) ];
		// The transition time is split evenly, e.g. 750 ms over 25 frames is 30 ms per frame.
		frameDelay = scheduleTime / frames.length;

		for (int i = 0; i < frames.length; i++){
			// Each frame takes the remaining width divided by the remaining frames, so the last
			// frame takes all that is left and moveWidth ends at 0. For example, 100 px over 4
			// frames moves 25, 25, 25 and 25.
			effectArg = Math.max(0, moveWidth / (frames.length - i));
			moveWidth -= effectArg;
			switch (effect){
			case 1: // Push left
				// This case falls through into Slide left on purpose: push shifts the old picture
				// first, then uses the same offsets as slide.
				copyRegion( baseBuffer, baseBuffer, effectArg, 0, moveWidth, contentSize.height, 0, 0 );
			case 5: // Slide left
				srcOffset = 0; destOffset = moveWidth; break;
			case 2: // Push right
				copyRegion( baseBuffer, baseBuffer, 0, 0, contentSize.width - effectArg, contentSize.height, effectArg, 0 );
			case 6: // Slide right
				srcOffset = moveWidth; destOffset = 0; break;
			case 9: // Wipe left
				srcOffset = moveWidth; destOffset = moveWidth; break;
			case 10: // Wipe right
				srcOffset = 0; destOffset = 0; break;
			}
			// srcOffset and destOffset are the source and destination x of the revealed strip of the
			// new picture, which is (width - moveWidth) wide.
			copyRegion( frameBuffer, baseBuffer, srcOffset, 0, contentSize.width - moveWidth, contentSize.height, destOffset, 0 );
			frames[i] = toImage( baseBuffer );
		}
		break;
	case 3: // Push up
	case 4: // Push down
	case 7: // Slide up
	case 8: // Slide down
	case 11: // Wipe up
	case 12: // Wipe down
		frames = new Image[ Math.max(1, (int)(10 * quality)) ];
		frameDelay = scheduleTime / frames.length;

		for (int i = 0; i < frames.length; i++){
			// This is the vertical form of the horizontal split above. Here srcOffset and destOffset
			// are the source and destination y.
			effectArg = Math.max(0, moveHeight / (frames.length - i));
			moveHeight -= effectArg;
			switch (effect){
			case 3: // Push up
				copyRegion( baseBuffer, baseBuffer, 0, effectArg, contentSize.width, moveHeight, 0, 0 );
			case 7: // Slide up
				srcOffset = 0; destOffset = moveHeight; break;
			case 4: // Push down
				copyRegion( baseBuffer, baseBuffer, 0, 0, contentSize.width, contentSize.height, 0, effectArg );
			case 8: // Slide down
				srcOffset = moveHeight; destOffset = 0; break;
			case 11: // Wipe up
				srcOffset = moveHeight; destOffset = moveHeight; break;
			case 12: // Wipe down
				srcOffset = 0; destOffset = 0; break;
			}
			copyRegion( frameBuffer, baseBuffer, 0, srcOffset, contentSize.width, contentSize.height - moveHeight, 0, destOffset );
			frames[i] = toImage( baseBuffer );
		}
		break;
	case 13: // Box open
	case 14: // Box close
	case 15: // Split open
	case 16: // Split close
		frames = new Image[ Math.max(1, (int)(15 * quality)) ];
		frameDelay = scheduleTime / frames.length;
		int w = contentSize.width / 2, h = contentSize.height / 2, xd = 0, yd = 0;
		int miniWd = w, miniHi = h;

		for (int i = 0; i < frames.length; i++){
			// w and h are half sizes that shrink to 0 by the last frame. Note that miniWd -
			// (miniWd - w) is just w.
			w -= Math.max(0, w / (frames.length - i));
			h -= Math.max(0, h / (frames.length - i));
			switch (effect){
			case 13: // Box open
				// This copies a centred box of the new picture that grows by two pixels for each
				// pixel w shrinks.
				copyRegion( frameBuffer, tempBuffer, miniWd - (miniWd - w), miniHi - (miniHi - h), (miniWd - w) * 2, (miniHi - h) * 2, miniWd - (miniWd - w), miniHi - (miniHi - h) );
				break;
			case 14: // Box close
				// Close starts from the whole new picture and pastes a shrinking centred box of
				// the old one.
				System.arraycopy( frameBuffer, 0, tempBuffer, 0, tempBuffer.length );
				copyRegion( baseBuffer, tempBuffer, miniWd - w, miniHi - h, w * 2, h * 2, miniWd - w, miniHi - h );
				break;
			case 15: // Split open
				copyRegion( frameBuffer, tempBuffer, miniWd - (miniWd - w), 0, (miniWd - w) * 2, contentSize.height, miniWd - (miniWd - w), 0 );
				break;
			case 16: // Split close
				// Two side bands of the new picture grow inward until they meet at the centre.
				copyRegion( frameBuffer, tempBuffer, 0, 0, miniWd - w, contentSize.height, 0, 0 );
				copyRegion( frameBuffer, tempBuffer, miniWd + w, 0, miniWd - w, contentSize.height, miniWd + w, 0 );
				break;
			}
			frames[i] = toImage( tempBuffer );
		}
		break;
	case 17: // Wipe copy
	case 18: // Wipe paste
		frames = new Image[ Math.max(1, (int)(7 * quality)) ];
		frameDelay = scheduleTime / frames.length;
		// There are 10 column strips. For example, at 400 px wide with 7 frames, each strip grows
		// by 400 / 10 / 7 + 1 = 6 px per frame, reaching 42 px and so covering each 40 px column.
		int currentSegW = moveWidth / segments / frames.length + 1;
		int newXC = 0;

		for (int i = 0; i < frames.length; i++){
			newXC = i * currentSegW + currentSegW;

			for (int x = 0; x <= segments; x++){
				// Effect 18 grows each strip from its column's left edge and effect 17 from its
				// right edge. x <= segments covers the leftover pixels past the last column.
				int segX = (effect == 18 ? x * (moveWidth / segments) : (moveWidth / segments) * (x + 1) - newXC);
				copyRegion( frameBuffer, baseBuffer, segX, 0, newXC, moveHeight, segX, 0 );
			}
			frames[i] = toImage( baseBuffer );
		}
		break;
	case 19: // Rev Wipe copy
	case 20: // Rev Wipe paste
		int rows = 7;
		frames = new Image[ Math.max(1, (int)(7 * quality)) ];
		frameDelay = scheduleTime / frames.length;

		// Calculate number of times we have to update the wipe region

		int currentSegH = moveHeight / rows / frames.length + 1;
		int newYC = 0;

		for (int i = 0; i < frames.length; i++){
			newYC = i * currentSegH + currentSegH;

			for (int x = 0; x <= rows; x++){
				// This is the row form of the wipe, using 7 rows.
				int segY = (effect == 20 ? x * (moveHeight / rows) : (moveHeight / rows) * (x + 1) - newYC);
				copyRegion( frameBuffer, baseBuffer, 0, segY, moveWidth, newYC, 0, segY );
			}
			frames[i] = toImage( baseBuffer );
		}
		break;
	case 21: // Seamless up
	case 22: // Seamless down
		frames = new Image[ Math.max(1, (int)(10 * quality)) ];
		frameDelay = scheduleTime / frames.length;
		// The loop runs backwards so that the remaining height divides by the remaining frames.
		// Frames are still stored in forward order.
		for (int i = frames.length - 1; i >= 0; i--){
			effectArg = Math.max(0, moveHeight / (i + 1));
			moveHeight -= effectArg;

			// Move background image
			double factor2 = (double)(moveHeight + effectArg) / moveHeight;

			// The old picture is resampled into the top moveHeight rows.
			for (int x = 0; x < moveHeight; x++){
				copyRegion( baseBuffer, baseBuffer, 0, (int)Math.rint(x * factor2), moveWidth, 1, 0, x );
			}

			// Paste in part of foreground
			if (effect == 21){ // Up

				// Paste the completed part of the foreground into baseImage
				double factor = 1/((double)(contentSize.height - moveHeight) / contentSize.height);
				// The finished part of the new picture is squeezed into the bottom strip by
				// sampling rows. For example, with a height of 100 and moveHeight 75, the factor
				// is 4, so rows 0, 4, and so on up to 96 fill 25 rows.
				for (int x = 0; x < contentSize.height - moveHeight; x++){
					copyRegion( frameBuffer, baseBuffer, 0, (int)(x * factor), moveWidth, 1, 0, moveHeight + x );
				}
			} else { // Down

				// Paste the completed part of the foreground into baseImage
				copyRegion( frameBuffer, baseBuffer, 0, 0, moveWidth, contentSize.height, 0, moveHeight );
			}

			frames[frames.length - 1 - i] = toImage( baseBuffer );
		}
		break;
	case 23: // Fade
		frames = new Image[ Math.max(1, (int)(5 * quality)) ];
		frameDelay = scheduleTime / frames.length;
		int step = frames.length;

		for (int i = 0; i < frames.length; i++){
			for (int x = 0; x < frameBuffer.length; x++){
				// step runs from frames.length down to 1. Each pass moves 1/step of the distance
				// that remains, so the last pass lands exactly on the new picture. With 5 frames
				// the passes move 1/5, 1/4, 1/3, 1/2, then all of what remains.
				baseBuffer[x] = blendColor( baseBuffer[x], frameBuffer[x], step, false );
			}
			frames[i] = toImage( baseBuffer );
			step--;
		}
		break;
	case 24: // Wipe grid
		// For 400x300 content: columns = 40 and rows = 30, so cells are 400 / 40 = 10 px wide and
		// 300 / 30 = 10 px tall.
		int columns = moveWidth / segments;
		rows = moveHeight / segments;

		frames = new Image[ Math.max(1, (int)(7 * quality)) ];
		frameDelay = scheduleTime / frames.length;

		// With 7 frames this is 400 / 40 / 7 + 1 = 2, so each cell fills by 2, 4, and so on up to
		// 14 px, which is 10 px or more.
		currentSegW = moveWidth / columns / frames.length + 1;
		newYC = 0;

		for (int i = 0; i < frames.length; i++){
			newYC = i * currentSegW + currentSegW;

			for (int x = 0; x <= columns; x++){
				int cellX = x * (moveWidth / columns);

				for (int y = 0; y <= rows; y = y + 2){
					// Even rows fill from each cell's left edge and odd rows from its right edge.
					copyRegion( frameBuffer, baseBuffer, cellX, (moveHeight / rows) * y, newYC, moveHeight / rows, cellX, (moveHeight / rows) * y );
					copyRegion( frameBuffer, baseBuffer, 
						cellX + (moveWidth / columns) - newYC, (moveHeight / rows) * (y + 1), newYC, moveHeight / rows, 
						cellX + (moveWidth / columns) - newYC, (moveHeight / rows) * (y + 1));
				}
			}
			frames[i] = toImage( baseBuffer );
		}
		break;
	}

	// baseBuffer becomes the new picture, so the next transition starts from it.
	System.arraycopy( frameBuffer, 0, baseBuffer, 0, frameBuffer.length );
	return true;
}

	//--------------------------------------------------------------------------
	// Bit Blitting routine
	//--------------------------------------------------------------------------
	private void copyRegion( int source[], int dest[], int srcX, int srcY, int segWidth, int segHeight, int destX, int destY ) {
		int srcXClip = srcX;
		int srcYClip = srcY;

		// Check the rest of the parameters and clip to the canvas
		srcXClip = Math.min(Math.max(0, srcXClip), contentSize.width);
		if (srcXClip + segWidth > contentSize.width) segWidth = contentSize.width - srcXClip;

		if (destX + segWidth > contentSize.width) segWidth = contentSize.width - destX;
		segWidth = Math.max(0, segWidth);

		srcYClip = Math.min(Math.max(0, srcYClip), contentSize.height);
		if (srcYClip + segHeight > contentSize.height) segHeight = contentSize.height - srcYClip;

		if (destY + segHeight > contentSize.height) segHeight = contentSize.height - destY;
		segHeight = Math.max(0, segHeight);

		int destXClip = Math.min(Math.max(0, destX), contentSize.width);
		int destYClip = Math.min(Math.max(0, destY), contentSize.height);

		// Copy entire image into a different array first	

		System.arraycopy(dest, 0, scratchBuffer, 0, scratchBuffer.length);

		// Copy the region line by line
		for (int y = 0; y < segHeight; y++){
			// Rows go into scratchBuffer, which holds a copy of dest, and the whole buffer is
			// copied back at the end. When source and dest are the same array, as in the push
			// effects, every row is then read from the old pixels and not from a row this loop has
			// already moved.
			System.arraycopy(source, (srcYClip + y) * contentSize.width + srcXClip, 
				scratchBuffer, (destYClip + y) * contentSize.width + destXClip, Math.max(0, segWidth));
		}

		// Copy scratch array back to destination
		System.arraycopy(scratchBuffer, 0, dest, 0, scratchBuffer.length);

	}

	//--------------------------------------------------------------------------
	// Produce Image from bitmap buffer
	//--------------------------------------------------------------------------
	private Image toImage( int buf[] ){
		Image img = createImage(new MemoryImageSource(contentSize.width, contentSize.height, buf, 0, contentSize.width));
		prepareImage(img, null);
		return img;
	}

	//--------------------------------------------------------------------------
	// Add a record default to the list.
	//--------------------------------------------------------------------------
	private int addRecord() {

	records.addElement(new Object[FIELD_COUNT]);

	for(int i = 0; i < FIELD_COUNT; i = i + 1){
		setRecordField( recordCount, i, "0" );
	}

	// Default effect to smart
	setRecordField (recordCount, 1, "26");
	// 127 sets bits 0 to 6, so the record is shown on every day of the week.
	setRecordField (recordCount, 4, "127");
	setRecordField (recordCount, 7, "");
	setRecordField (recordCount, 8, "");
	setRecordField (recordCount, 9, "1");

	// Returns the new index. records.size() and recordCount stay equal.
	return recordCount++;
}

//--------------------------------------------------------------------------
// Reads field number / value pairs into the given record.
//--------------------------------------------------------------------------
private boolean readRecord( int record, char action[], int offset[] ){
	int field = 0;
	String token[] = new String[1];
	token[0] = "";
	for(;;){
		// Reads field/value pairs until a negative field number.
		field = TokenGetI(action, offset, -1, true, token);
		if (field < 0){ // Exit gracefully
			return true;
		}
		TokenGetI( action, offset, 0, true, token );

		// A field number of FIELD_COUNT or more fails the action, but the record has already been
		// added.
		if (!setRecordField( record, field, token[0] )){
			return false;
		}
	}
}

//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
// Scheduling Engine
//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
private Object[] makeScheduleEntry( int image, int effect, int duration, int delay, String clickScript, String enterScript ) {
	Object obj[] = new Object[SCHEDULE_FIELDS];
	obj[0] = new Integer( image );
	obj[1] = new Integer( effect );
	obj[2] = new Integer( duration );
	obj[3] = new Integer( delay );
	obj[4] = clickScript;
	obj[5] = enterScript;
	return obj;
}

//--------------------------------------------------------------------------
// Reload the current schedule based on the records and other parameters.
//--------------------------------------------------------------------------
private synchronized void reloadSchedule(){
	schedule = new Vector(5, 5);
	Date today = new Date();
	int currentDay = today.getDay();

	// Load the engine settings
	smoothSteps = VariableGetI("smooth");
	durationMs = VariableGetI("duration");
	waitMs = VariableGetI("wait");
	bgColor = new Color(VariableGetI("bgColor"));
	mode = VariableGetI("mode");
	cursor = VariableGetI("cursor");
	hMargin = VariableGetI("hMargin");
	vMargin = VariableGetI("vMargin");
	borderTopColor = new Color(VariableGetI("borderTopColor"));
	borderMidColor = new Color(VariableGetI("borderMidColor"));
	borderBotColor = new Color(VariableGetI("borderBotColor"));
	frameSize = VariableGetI("frameSize");
	frameColor = new Color(VariableGetI("frameColor"));
	borderSize = VariableGetI("borderSize");
	borderSmooth = (VariableGetI("borderSmooth") == 1);
	borderStyle = VariableGetI("borderStyle");

	// Calculate billboard size based on other parameters
	contentSize = new Dimension(projectSize.width - 2 * (hMargin + borderSize + frameSize), 
		projectSize.height - 2 * (vMargin + borderSize + frameSize));

	// Size buffer to the active portion of the canvas
	baseBuffer = new int[contentSize.width * contentSize.height];
	// All four buffers are contentSize pixels, stored row by row. contentSize is the project size
	// less twice the margin, border and frame; for example, 400 wide with 5 + 3 + 2 gives 380.
	frameBuffer = new int[contentSize.width * contentSize.height];
	scratchBuffer = new int[contentSize.width * contentSize.height];
	tempBuffer = new int[contentSize.width * contentSize.height];

	// Set clip area based on margins
	clipArea = new Rectangle (hMargin + borderSize + frameSize, vMargin + borderSize + frameSize, contentSize.width, contentSize.height);

	// Loop through all entries
	for (int i = 0; i < recordCount; i++){
		// Record fields: 0 image, 1 effect, 2 duration, 3 delay, 4 day bitmask (bit getDay()), 5
		// last date, 6 first date ("0" means none for 5 and 6), 7 click script, 8 enter script, 9
		// enabled.
		if ((getRecordInt( i, 9 ) == 1) &&
				((getRecordInt( i, 4 ) & (1 << currentDay)) == (1 << currentDay)) &&
				("0".equals(getRecordString( i, 5 )) || !today.after(new Date(getRecordString( i, 5 )))) &&
				("0".equals(getRecordString( i, 6 )) || !today.before(new Date(getRecordString( i, 6 )))) &&
				(loadImage( getRecordInt( i, 0 ), false ) != null)){
			// Entry layout: image, effect, duration, delay, click script, enter script.
			schedule.addElement( makeScheduleEntry( getRecordInt( i, 0 ), getRecordInt( i, 1 ), 
				getRecordInt( i, 2 ), getRecordInt( i, 3 ), getRecordString( i, 7 ), getRecordString( i, 8 ) ));
		}
	}

}

//--------------------------------------------------------------------------
// The method to execute an action.  Returns true if the action was handled,
// and false if not.
//--------------------------------------------------------------------------
protected boolean ActionExecute(char action[], int offset[], String retStr[]){
	String token[] = new String[1]; 
	token[0] = "";

	if (super.ActionExecute(action, offset, retStr)){ // Exit gracefully
		return true;
	}

	switch(TokenGetI(action, offset, -1, true, token)){

	case 50: // Add a new record
		if (!readRecord( addRecord (), action, offset )) return false;
		break;
	case 51: // Enable a random selection of records
		// A count from 1 to recordCount - 1 enables that many random records; any other count
		// enables them all.
		if (VariableGetI( "random" ) > 0 && VariableGetI( "random" ) < recordCount){
			Random random = new Random(System.currentTimeMillis());

			// Disable all records
			for (int i = 0; i < records.size(); i++){
				setRecordField( i, 9, "0" );
			}

			// Display random images	
			for (int i = 0; i < VariableGetI( "random" ); i++){

				// Try to find the first one begginning at the current random position
				int spot = (int)Math.rint( random.nextDouble() * (records.size() - 1) );

				if (getRecordInt( spot, 9 ) == 1){
					// Scans forward with wraparound to the first disabled record. Fewer picks than
					// records means one always remains.
					for (int j = spot + 1;; j++){
						if (j >= records.size()) j = 0;
						if (getRecordInt( j, 9 ) != 1){
							setRecordField( j, 9, "1");
							break;
						}
					}
				} else {
					setRecordField( spot, 9, "1" );
				}
			}
		} else { // Enable all records

			for (int i = 0; i < records.size(); i++){
				setRecordField( i, 9, "1" );
			}
		}
		reloadSchedule();
		break;
	default:
		return false;
	}
	return true;
}

//--------------------------------------------------------------------------
// mouseDown
//--------------------------------------------------------------------------
public boolean mouseDown(Event evt, int lx, int y){
	if (worker != null && MouseEvent( evt, lx, y, Event.MOUSE_DOWN, "OnMouseDown" )){
		pressed = true;
		pressX = lx;
		mouseX = lx;
		pressY = y;
		mouseY = y;
	}
	return true;
}

//--------------------------------------------------------------------------
// mouseUp
//--------------------------------------------------------------------------
public boolean mouseUp(Event evt, int lx, int y){
	if (worker != null && MouseEvent( evt, lx, y, Event.MOUSE_UP, "OnMouseUp" )){
		pressed = false;
		mouseY = y;
		mouseX = lx;

		// A press and release within 2 px counts as a click and runs the current entry's click
		// script.
		if (Math.abs(pressX - lx) <= 2 && Math.abs(pressY - y) <= 2){
			if (currentIndex >= 0 && currentIndex < schedule.size()) Script( getScheduleString( currentIndex, 4 ), false );
		}
	}
	return true;
}

//--------------------------------------------------------------------------
// mouseDrag
//--------------------------------------------------------------------------
public boolean mouseDrag(Event evt, int lx, int y){
	if (worker != null && MouseEvent( evt, lx, y, Event.MOUSE_DRAG, "OnMouseDrag" )){
		mouseY = y;
		mouseX = lx;
	}
	return true;
}

//--------------------------------------------------------------------------
// mouseMove
//--------------------------------------------------------------------------
public boolean mouseMove(Event evt, int lx, int y){
	if (worker != null && MouseEvent( evt, lx, y, Event.MOUSE_MOVE, "OnMouseMove" )){
		mouseY = y;
		mouseX = lx;
	}
	return true;
}

//--------------------------------------------------------------------------
// mouseEnter
//--------------------------------------------------------------------------
public boolean mouseEnter(Event evt, int lx, int y){
	if (worker != null && MouseEvent (evt, lx, y, Event.MOUSE_ENTER, "OnMouseEnter")){
		mouseY = y;
		mouseX = lx;
		CursorSet(cursor);
		if (currentIndex >= 0 && currentIndex < schedule.size()) Script( getScheduleString( currentIndex, 5 ), false );
	}
	return true;
}

//--------------------------------------------------------------------------
// mouseExit
//--------------------------------------------------------------------------
public boolean mouseExit(Event evt, int lx, int y){
	if (worker != null && MouseEvent( evt, lx, y, Event.MOUSE_EXIT, "OnMouseExit" )){
		mouseX = -1;
		mouseY = -1;
	}
	return true;
}

}
