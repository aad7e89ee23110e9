/*
 * Runs one level of a tile-based platformer: objects read from the packed resource "/lo" are
 * placed into fixed slot groups of parallel arrays, advanced once per tick, and drawn relative to
 * ScrollMap's scroll position. The constructor loads the sprite sheets, loadLevel calls
 * resetCounters and then spawnObject for each record, tick runs heroUpdate and then objectsUpdate,
 * and render draws from the same arrays, so a level must be loaded before the last two run.
 * heroUpdate is a state machine on slot 0 driven by GameCanvas key flags, while objectsUpdate
 * moves the bullet, the bombs and the wall-group objects. Both read and write level tiles through
 * GameCanvas.level, and the hero and pushable walls cooperate through block attribute 7 and paired
 * push states. updateMenuBackground animates and draws a menu scene without needing a loaded
 * level.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

public class GameLogic {

	
	/**
	 * Supplies the sound player and showScreen used on pickups, deaths and level changes.
	 */
	GameCanvas canvas;

	/**
	 * Indexed by GameCanvas.currentLevel-1, so levels run 1 to 10; a true entry makes the type-9
	 * sprite BOMB_SPRITE instead of BONUS_SPRITE in loadLevel and render.
	 */
	boolean levelFlags[]={false,false,false,false,false,false,false,false,false,false};
	
	/**
	 * Sheets kept outside the sprites table: render swaps PLAYER_SPRITE1-3 into sprites[0] for
	 * edge and action poses, WALL_SPRITE and GHOST_SPRITE are drawn only around the ghost, and
	 * DOOR_SPRITE only inside transporters.
	 */
	SpriteFrame PLAYER_SPRITE,PLAYER_SPRITE1,PLAYER_SPRITE2,PLAYER_SPRITE3,
			WALL_SPRITE,GHOST_SPRITE,BOMB_SPRITE,BONUS_SPRITE,CONNECT_SPRITE,DOOR_SPRITE,TRANSPORT_SPRITE;

	/**
	 * Grows by one per tick once state[1] is 1, up to GHOST_SPRITE.height-3, and render lifts
	 * GHOST_SPRITE by it inside a clip.
	 */
	short anim; //exit animation offset

	/**
	 * Each object lives in one slot across these parallel arrays: 0 hero, 1 ghost, 2 bullet, 3-22
	 * walls (wallCount), 23-32 bombs (bombCount), 33-56 items (itemCount), 57 up transports
	 * (transportCount), 77-79 updateMenuBackground. A group's count must stay below the gap to the
	 * next base or it writes into the next group.
	 */
	SpriteFrame sprites[]=new SpriteFrame[80];
	/**
	 * World pixel positions; render subtracts ScrollMap.scrollX and scrollY and tests them against
	 * a 128 by 112 view.
	 */
	int x[]=new int[80];
	int y[]=new int[80];
	/**
	 * Horizontal pixels added per step; only the hero and type-13 bombs apply it.
	 */
	byte dx[]=new byte[80];
	/**
	 * Vertical speed in eighths of a pixel for the hero and walls, so y grows by anim8>>3; for
	 * bombs it instead counts dying loops and is the sink offset render draws with.
	 */
	byte anim8[]=new byte[80];
	/**
	 * Also the index into sprites, which doubles as the per-type sprite table.
	 */
	int type[] = new int[80]; 		//type of object
	/**
	 * Set by render from the viewport test each frame and by spawnObject; it gates sounds,
	 * collisions and pickups.
	 */
	boolean show[] = new boolean[80];
	/**
	 * Facing or direction, with 0 meaning left or negative x. Type-10 transporters reuse it as the
	 * link number that type-9 switches match against their count.
	 */
	byte reverse[]=new byte[80];
	byte frame[]=new byte[80];
	/**
	 * Per-object mode whose meaning differs by group; for bonus items it holds the item number
	 * 1-8.
	 */
	byte state[]=new byte[80];
	/**
	 * Per-object step counter for animations and pushes; type-9 switches hold their link number
	 * here and type-10 transporters their door lift in pixels.
	 */
	byte count[]=new byte[80];

	//object counts per group
	static int count1=0,itemCount=0,wallCount=0,transportCount=0,bombCount=0;

	/**
	 * Menu spawn delay; each updateMenuBackground call lowers it, and a spawn resets it to 5.
	 */
	short countdown;

	/**
	 * Counts ticks; bombs act only on even values, halving their animation and walking rate.
	 */
	int frameCount=0;
	
	public static int startFrame;
	
	
	/**
	 * Sprites are loaded here once, so the sprite table is filled before loadLevel, tick or render
	 * index it.
	 */
	public GameLogic(GameCanvas c) {
			canvas=c;
			
			loadSprites();
	}

	/**
	 * Resource layout as read here: a table of 2-byte little-endian offsets, one per level, then
	 * level blocks. Each block starts with a 16-bit record count; each record is a type byte,
	 * 16-bit x, a 16-bit value only for types 9 and 10, then 16-bit y. Any exception is swallowed
	 * and leaves whatever records were placed so far.
	 */
	public void loadLevel() {
		resetCounters();
		
		InputStream i=this.getClass().getResourceAsStream("/lo");
		try {
			// Skips to this level's table entry; level 3 skips 4 bytes.
			i.skip((GameCanvas.currentLevel-1)<<1);
			// The offset counts from just after the entry just read, so it is skipped directly
			// from the current position.
			i.skip((short)(i.read()+(i.read()<<8)));
			
			short num=(short)(i.read()|(i.read()<<8));
			for(int c=0;c<num;c++) {
				short value=0;
				byte t=(byte)(i.read());
				short ox=(short)(i.read()|(i.read()<<8));
				if (t==9 | t==10) {
					value=(short)(i.read()|(i.read()<<8));	
				}
				
				// The y read sits inside the call so it happens after x and the optional value,
				// matching the record order.
				int obj=spawnObject(t,ox,(short)(i.read()|(i.read()<<8)));
				// For switches (type 9) this stores the link number; other types get 0.
				count[obj]=(byte) value;

				// Transporters keep the link number in reverse instead, and count 0 matches the
				// door tiles spawnObject has just set to type 1.
				if (t==10) {
					reverse[obj]=(byte) value;
					count[obj]=0;
				}
			}
			// Slot 9 of the sprite table is the switch sheet, chosen per level.
			if (levelFlags[GameCanvas.currentLevel-1]) sprites[9]=BOMB_SPRITE;
			else sprites[9]=BONUS_SPRITE;
			i.close();
		} catch (Exception err) {}
	}
	
	/**
	 * Reads two packed sheets, each starting with a 16-bit little-endian header length that is
	 * skipped, then SpriteFrame instances back to back, so the order of reads below is the file
	 * order. From "/o" it fills type entries 1-8, 10, 11 and 13, keeping the bomb and bonus sheets
	 * aside for slot 9. Failures are swallowed, leaving later entries null.
	 */
	private void loadSprites() {
		try {
			InputStream i=this.getClass().getResourceAsStream("/p"); //players sprites
			i.skip(i.read()+(i.read()<<8));

			PLAYER_SPRITE=new SpriteFrame(i);
			PLAYER_SPRITE1=new SpriteFrame(i);
			PLAYER_SPRITE2=new SpriteFrame(i);
			PLAYER_SPRITE3=new SpriteFrame(i);
			sprites[0]=PLAYER_SPRITE;
			i.close();

			i=this.getClass().getResourceAsStream("/o");
			i.skip(i.read()+(i.read()<<8));

			WALL_SPRITE=new SpriteFrame(i);
			GHOST_SPRITE=new SpriteFrame(i);
			for(int c=1;c<9;c++)
				sprites[c]=new SpriteFrame(i);

			BOMB_SPRITE=new SpriteFrame(i);
			BONUS_SPRITE=new SpriteFrame(i);
			
			sprites[10]=new SpriteFrame(i); //transport
			DOOR_SPRITE=new SpriteFrame(i);

			sprites[11]=new SpriteFrame(i); //mechanism
			sprites[13]=new SpriteFrame(i); //walking bomb
			i.close();
			i=null;
			System.gc();
		} catch (Exception err) {
		}
	}

	/**
	 * Maps a record type to its group: below 1 is the hero (slot 0), 1 the ghost (slot 1), 2-7
	 * items, 8-10 walls, 11-12 transporters, 13 bombs; grouped types take base plus the group's
	 * count. Types 14 and above keep id 0 and land in the hero slot. Returns the slot so loadLevel
	 * can fill count and reverse, which are not reset here.
	 */
	private int spawnObject(int t, int ox, int oy) {
		byte id=0;
		if (t<1) id=0; //hero
		else if (t<2) id=1; //ghost
		else if (t<8) id=33; //items
		else if (t<11) id=3; //walls
		else if (t<13) id=57; //transports
		else if (t<14) id=23; //bombs
		byte a=0;
		switch (t) {
			case 8:
				// A type-8 wall marks its level block with attribute 7, the value heroUpdate reads
				// as pushable and switches read as pressed.
				GameCanvas.level.setBlockType(ox,oy+8,7);
				break;
			case 2:
				// score counts bonuses still to collect and phase all placed; the hero lowers
				// score and opens the exit when it reaches 0.
				GameCanvas.score++;
				GameCanvas.phase++;
				// nextInt()%8 ranges from -7 to 7, so abs plus 1 gives an item number 1-8; pickup
				// stores it minus 1 as carriedItem.
				a=(byte)(Math.abs((GameCanvas.random.nextInt()%8))+1);
				break;
		}
		
		switch (id) {
			case 33:
				id+=itemCount++;
				break;
			case 3:
				id+=wallCount++;
				break;
			case 23:
				id+=bombCount++;
				// Initial walk direction: a zero remainder starts the bomb in state 4 (left), -1
				// or 1 in state 3 (right).
				if (GameCanvas.random.nextInt()%2==0) a=4;
				else a=3;
				break;
			case 0:
				id=0; //hero
				break;
			case 1:
				id=1; //ghost
				break;
			case 57:
				id+=transportCount++;
				break;				
		}
		
		x[id]=ox;
		y[id]=oy;
		anim8[id]=0;
		dx[id]=0;
		show[id]=true;
		type[id]=t;
		frame[id]=0;
		state[id]=a;
		
		if (t==0) { //set start scroll position
				// Centres the view on the hero in 8-pixel tiles; a hero at (200, 96) scrolls to
				// tile (17, 5).
				GameCanvas.level.scrollTo((ox>>3)-8,(oy>>3)-7);
		}

		if (id==3) {
			sortWalls();
		}
		
		if (t==10) { //set transport blocks
			// Marks four tiles of the door column, at y offsets 37, 29, 21 and 13, with type 1;
			// objectsUpdate rewrites these as the door moves.
			for (int c=4;c>0;c--)
				GameCanvas.level.setTileType(ox+3,oy+5+c*8,1);
		}
		
		return id;
	}

	/**
	 * Deletes an object by copying the last member of its group over it and shrinking the count,
	 * keeping groups packed from their base. show, reverse and count are not copied, so they stay
	 * those of the removed object. With itemCount 5, removing slot 34 copies slot 37 into it and
	 * leaves itemCount 4. Callers looping upwards skip the moved object for the rest of that loop.
	 */
	private void removeClone(int id) {
		int c2=0;
		// Slot 0 copies onto itself; any slot 1-22 takes the wall branch and any slot from 33 up
		// the item branch.
		if (id==0) c2=0;
		else if (id<23) c2=--wallCount+3; //walls
		else if (id>=23 & id<33) c2=--bombCount+23; //bombs
		else c2=--itemCount+33; //items
		x[id]=x[c2];
		y[id]=y[c2];
		dx[id]=dx[c2];
		anim8[id]=anim8[c2];
		frame[id]=frame[c2];
		type[id]=type[c2];
		state[id]=state[c2];
	}

	/**
	 * Only the group counters and anim are reset; the arrays keep old values until spawnObject
	 * overwrites a slot.
	 */
	public void resetCounters() {
		itemCount=0;
		transportCount=0;
		count1=0;
		wallCount=0;
		bombCount=0;
		anim=0;
	}

	/**
	 * Bubble-sorts the wall slots across all per-object arrays: a pair swaps when the upper slot
	 * has the smaller y or the lower slot is type 10, so transporters drift to the front and the
	 * rest run from largest y down. render draws walls in slot order, so this sets which wall
	 * overlaps which. It runs after each push step and while a wall falls, so objects can change
	 * slots during the wall loop.
	 */
	private void sortWalls() {
		for (int b=0;b<wallCount;b++)
			for (int a=0;a<wallCount-1;a++) {
				int id1=a+3;
				int id2=a+3+1;
				if (y[id1]<y[id2] | type[id2]==10) {
					int x1=x[id2]; x[id2]=x[id1]; x[id1]=x1;
					int y1=y[id2]; y[id2]=y[id1]; y[id1]=y1;
					byte anim81=anim8[id2]; anim8[id2]=anim8[id1]; anim8[id1]=anim81;
					byte dx1=dx[id2]; dx[id2]=dx[id1]; dx[id1]=dx1;
					boolean show1=show[id2]; show[id2]=show[id1]; show[id1]=show1;
					byte reverse1=reverse[id2]; reverse[id2]=reverse[id1]; reverse[id1]=reverse1;
					byte frame1=frame[id2]; frame[id2]=frame[id1]; frame[id1]=frame1;
					int type1=type[id2]; type[id2]=type[id1]; type[id1]=type1;
					byte state1=state[id2]; state[id2]=state[id1]; state[id1]=state1;
					// This local count1 shadows the static field of the same name.
					byte count1=count[id2]; count[id2]=count[id1]; count[id1]=count1;
				}
			}
	}
	
	/**
	 * objectsUpdate runs only while GameCanvas.state is 0, which heroUpdate sets to 1 after the
	 * final level.
	 */
	public void tick() {
		frameCount++;
		heroUpdate();
		if (GameCanvas.state!=0) return;
		objectsUpdate();
	}

	/**
	 * Advances non-hero objects in a fixed order: the ghost's exit animation, the bullet, the
	 * bombs, then the wall group. A switch sets a transporter's state, and the door moves when the
	 * loop reaches the transporter's own slot.
	 */
	private void objectsUpdate() {
		//exit animation after the last bonus
		if (state[1]==1 && anim<=GHOST_SPRITE.height-4) {
			// Plays only while render found the ghost on screen.
			anim++;
			if (show[1]) canvas.player.playSound(0,1);
		}
		
		//Bullet move
		if (show[2]) {
			// Moves 8 pixels per tick, with reverse 0 going left; count[2] is the tick count
			// render uses to spin the shot.
			if (reverse[2]==0) x[2]-=8; else x[2]+=8;
			count[2]++;
			canvas.player.playSound(9,1);
			for(int c=23;c<23+bombCount;c++)
				if (collides(2,c)) {
					// The loop does not stop at a hit, so every bomb overlapping the shot this
					// tick enters the dying state 6.
					show[2]=false;
					state[c]=6;
					count[c]=0;
					canvas.player.playSound(11,1);
				}
			
			//try to bottom collide
			if (GameCanvas.level.getTileAttr(x[2]+5,y[2]+5)!=0) {
				// Any non-zero attribute at a point 5 pixels into the shot ends it.
				show[2]=false;
				canvas.player.playSound(8,1);
			}
		}
		
		//Bombs animation states
		for(int c=23;c<23+bombCount;c++) {
			// Turns at edges: a walker heading right (3) switches to 4 when the tile just past its
			// right side below its feet is empty or the tile beside its lowest row is solid; state
			// 4 mirrors this at x-1.
			switch (state[c]) {
				case 3:
					if (GameCanvas.level.getTileAttr(x[c]+sprites[type[c]].width+1,y[c]+sprites[type[c]].height+1)==0 |
						GameCanvas.level.getTileAttr(x[c]+sprites[type[c]].width+1,y[c]+sprites[type[c]].height-1)!=0)
						state[c]=4;
					break;
				case 4:
					if (GameCanvas.level.getTileAttr(x[c]-1,y[c]+sprites[type[c]].height+1)==0 | 
						GameCanvas.level.getTileAttr(x[c]-1,y[c]+sprites[type[c]].height-1)!=0)
						state[c]=3;
					break;
			}
			
			switch (state[c]) {
				case 3:
					// Only type 13 acts here, on every second tick, setting its speed and stepping
					// frames 0-3.
					if (frameCount%2==0) 
					if (type[c]==13) {
						dx[c]=4; 
						reverse[c]=1;
						count[c]++;
						if (count[c]==4) count[c]=0;
						frame[c]=count[c];
					}
					break;
				case 4:
					if (frameCount%2==0) 
					if (type[c]==13) {
					dx[c]=-4; 
					reverse[c]=0;
					count[c]++;
					if (count[c]==4) 
						count[c]=0;
					frame[c]=count[c];
					}
					break;
				case 6:
					dx[c]=0;
					// Dying bombs show frames 4-7 once and then loop 6 and 7; anim8 counts loops,
					// and the 22nd loop removes the bomb on the 46th update counting the hit.
					// Because render sinks the sprite by anim8, it slides down into its clip
					// meanwhile.
					frame[c]=(byte) (4+count[c]);
					count[c]++;
					if (count[c]==4) {
						count[c]=2;
						if (anim8[c]++>20) removeClone(c);
					}
					break;
			}
			
			// dx applies at the same half rate, so a walker covers 4 pixels every second tick.
			if (frameCount%2==0) 
			if (type[c]==13) x[c]+=dx[c];
		}
		
		//items logics
		int maxWall=3+wallCount;
		
		// Despite the label, this loop walks the wall group: pushable walls (8), switches (9) and
		// transporters (10).
		for(int c=3;c<maxWall;c++) {
			switch (type[c]) {
				case 8:
					switch (state[c]) {
					case 1: //fall
						// A falling wall gains 1 pixel per tick of speed, up to 4 pixels per tick.
						anim8[c]+=8;
						if (anim8[c]>32) anim8[c]=32;
						break;
					case 2: //pushed sideways
						// At the first step the tile beyond the wall's lowest row in the push
						// direction decides: if it is free the old block marker is cleared, if it
						// is blocked the push is cancelled, the hero stands and its first 2-pixel
						// step is undone.
						if (count[c]==0) {
							if ((reverse[c]==0 & readTile(c,(byte)9)==0) | 
									reverse[c]==1 & readTile(c,(byte)10)==0) {
								GameCanvas.level.setBlockType(x[c],y[c]+8,0);
							}
							else {
								state[0]=2; 
								state[c]=0;
								if (reverse[0]==0) x[0]+=2; else x[0]-=2;
								frame[0]=10;
								count[c]=0;
								break;
							}
						}
						// Eight 2-pixel steps move the wall one 16-pixel block; then the block
						// marker is written at the new place and the hero, which moved in step, is
						// released.
						if (count[c]>7) {
							GameCanvas.level.setBlockType(x[c],y[c]+8,7);
							state[0]=2; 
							state[c]=0;
							frame[0]=10;
							count[c]=0;
							break;
						}
						if (reverse[c]==0) x[c]-=2; else x[c]+=2;
						canvas.player.playSound(2,1);
						count[c]++;
						sortWalls();
						break;
					}
					// Both breaks above leave only the state switch, so this gravity pass runs
					// every tick for every type-8 wall.
					boolean to=false;
					y[c]+=anim8[c]>>3;
					// heroAnim holds the hero's vertical speed, and the landing snap below runs
					// only when it is not negative.
					byte heroAnim=anim8[0];
					if (anim8[c]>0) sortWalls();
					if (anim8[c]>=0) {
						// Probes under both bottom corners; with no support the block marker is
						// cleared and the wall falls.
						if (readTile(c,(byte)3)==0 & readTile(c,(byte)7)==0) {
							GameCanvas.level.setBlockType(x[c],y[c]+8,0);
							state[c]=1;
						}
						else if (state[c]==1) {
							to=true;
							state[c]=0;
							anim8[c]=0;
							if (show[c]) {
								canvas.player.playSound(3,1);
								canvas.player.vibrate(100, 200L);
							}
						}
					}
					//snap the landed wall to the block grid
					if (to && heroAnim>=0) {
						// Aligns the bottom edge to the 8-pixel grid: y 37 with height 16 has its
						// bottom at 53, so y drops by 5 to 32.
						y[c]-=(y[c]+sprites[type[c]].height)%8;
						GameCanvas.level.setBlockType(x[c],y[c]+8,7);
					}
					break;
				case 9: //switch linked to transporters
					// Every wall-group slot whose reverse equals this switch's link number follows
					// it. Attribute 7 at either probe just above the switch top gives frame 1 and
					// sets the linked slots to state 5; otherwise the switch shows frame 0 and
					// sets them to state 0.
					for(int clone=3;clone<wallCount+3;clone++) {
							if (count[c]==reverse[clone]) {
								if (GameCanvas.level.getTileAttr(x[c]+2,y[c]-1)!=7 && 
									GameCanvas.level.getTileAttr(x[c]+sprites[type[c]].width-2,y[c]-1)!=7) {
									frame[c]=0;
									state[clone]=0;
								} else {
									frame[c]=1;
									state[clone]=5;
								}
							}
					}
					break;
				case 10: //transporters
					switch (state[c]) {
						case 0: //open door
							// State 0 lowers the door 4 pixels a tick back to 0, marking one door
							// tile with type 1 each step; count stays a multiple of 4, so it stops
							// exactly at 0.
							if (count[c]>0) {
								count[c]-=4;
								GameCanvas.level.setTileType(x[c]+3,y[c]+sprites[type[c]].height-count[c],1);
								if (show[c]) canvas.player.playSound(0,1);
							}
							break;
						case 5: //close door
							// State 5 lifts the door 4 pixels a tick up to 36, clearing one door
							// tile to type 0 each step; render draws DOOR_SPRITE raised by count.
							if (count[c]<=32) {
								count[c]+=4;
								GameCanvas.level.setTileType(x[c]+3,y[c]+sprites[type[c]].height-count[c],0);
								if (show[c])
									canvas.player.playSound(0,1);
							}
							break;
					}
			}
		}
	}

	/**
	 * state[0]: 0 run right, 1 run left, 2 stand, 3 airborne, 4 push, 5 and 6 rail jumps, 7
	 * action, 8 stepping off an edge. reverse[0] 0 faces left. anim8[0] is vertical speed in
	 * eighths of a pixel, dx[0] horizontal pixels per tick.
	 */
	private void heroUpdate() {


		// Runs one tick: the state switch sets speeds, frames and special moves, then dx and anim8
		// are applied and, outside action state 7, walls, floors, rails, the ghost, items and
		// bombs are checked in that order. Several paths return early, which skips the later
		// checks for that tick.
		switch (state[0]) {
			case 0: //run right
				// Releasing the key stops the hero and stands it, but this tick still animates the
				// run.
				if (!GameCanvas.keyRight) {dx[0]=0; state[0]=2;}
				int base2=1;
				// Frames 14-17 replace 1-4 when a tile lies on the head line at either side.
				if (readTile(0,(byte)0)!=0 | readTile(0,(byte)4)!=0) 
				{ base2=14; }
				count[0]++;
				if (count[0]==4) count[0]=0;
				frame[0]=(byte) (base2+count[0]);
				break;
			case 1: //run left
				if (!GameCanvas.keyLeft) {dx[0]=0; state[0]=2;}
				base2=1;
				if (readTile(0,(byte)0)!=0 | readTile(0,(byte)4)!=0)
				{
					base2=14;
				}
				count[0]++;
				if (count[0]==4) count[0]=0;
				frame[0]=(byte) (base2+count[0]);
				break;
			case 2://stand
				// Standing clears the speeds and the step counter and unfreezes GameCanvas.
				dx[0]=0;
				anim8[0]=0;
				count[0]=0; //clear counter
				GameCanvas.frozen=false;
				if (GameCanvas.keyUp) {
					//jump from rail right
					if (readTile(0,(byte)3)==3 & !GameCanvas.keyRight) {
						// Rail start: x snaps to the 16-pixel grid and moves to the next column if
						// the snap lost the rail tile, so x 37 becomes 32, or 48 if the tile at 32
						// is no longer 3. y moves 1 down and the return skips this tick's movement
						// and collision pass.
						x[0]-=x[0]%16;
						if (readTile(0,(byte)3)!=3)	x[0]+=16;
						y[0]+=1;
						reverse[0]=0;
						state[0]=5;
						return;
					}
					//jump from rail left
					if (readTile(0,(byte)7)==5 & !GameCanvas.keyLeft) {
						x[0]-=x[0]%16;
						if (readTile(0,(byte)7)!=5)	x[0]+=16;
						y[0]+=1;
						reverse[0]=1;
						state[0]=6;
						return;
					}
					// A jump needs both head probes clear; -48 eighths lifts the hero 6 pixels now
					// and one less each tick after, rising 21 pixels before falling.
					if (readTile(0,(byte)0)==0 & readTile(0,(byte)4)==0) {
						anim8[0]=-(8*6);
						state[0]=3;
					}
					break;
				}
				// Down starts a rail ride from the other rail ends: attribute 2 under the right
				// foot or 4 under the left.
				if (state[0]==2 & GameCanvas.keyDown) {
					if (readTile(0,(byte)7)==2) {
						x[0]-=x[0]%16;
						if (readTile(0,(byte)7)!=2) x[0]+=16;
						y[0]+=1;
						reverse[0]=1;
						state[0]=5;
						break;
					}
					if (readTile(0,(byte)3)==4) {
						x[0]-=x[0]%16;
						if (readTile(0,(byte)3)!=4) x[0]+=16;
						y[0]+=1;
						reverse[0]=0;
						state[0]=6;
						break;
					}
				}				
				// Each branch requires state 2, so a rail start above wins over walking.
				if (state[0]==2 & GameCanvas.keyLeft) {dx[0]=-4; reverse[0]=0; state[0]=1; break;}
				else if (state[0]==2 & GameCanvas.keyRight) {dx[0]=4; reverse[0]=1; state[0]=0; break;}
				else if (state[0]==2 & GameCanvas.keyFire) {
					GameCanvas.keyFire=false;
					state[0]=7; //action state
					break;
				}				
				else if (state[0]==2 && reverse[0]==0) {
					// Facing left with no floor under x+4, the hero snaps to the 8-pixel grid and
					// plays the edge step (state 8), turning to face right if the snapped point
					// has floor.
					if (GameCanvas.level.getTileAttr(x[0]+4,y[0]+sprites[0].height)==0) {
						x[0]=(x[0]>>3)<<3;
						state[0]=8;
						if (GameCanvas.level.getTileAttr(x[0],y[0]+sprites[0].height)!=0) 
							reverse[0]=1;
					}
				}
				else if (state[0]==2 && reverse[0]==1) {
					// Facing right, the probe sits 5 pixels in from the right edge.
					if (GameCanvas.level.getTileAttr(x[0]+sprites[0].width-5,y[0]+sprites[0].height)==0) {
						x[0]=(x[0]>>3)<<3;
						state[0]=8;
					}
				}
				
				// Frame 18 is the low pose used when a tile lies at head height.
				if (readTile(0,(byte)0)==0 & readTile(0,(byte)4)==0) frame[0]=0;
				else frame[0]=18;
				break;
			case 3: //jump or fall
				// Gravity adds 1 pixel per tick of downward speed, capped at 4 pixels per tick,
				// and the keys steer at 4 pixels per tick.
				anim8[0]+=8;
				if (anim8[0]>32) anim8[0]=32;
				if (GameCanvas.keyLeft) {dx[0]=-4; reverse[0]=0;}
				else if (GameCanvas.keyRight) {dx[0]=4; reverse[0]=1;}
				else dx[0]=0;
				if (dx[0]!=0) {
					if (anim8[0]<0) frame[0]=6;
					else frame[0]=8;
				} else frame[0]=7;
				break;
			case 4: //push wall
				if (count[0]==0) {
					dx[0]=0;
					anim8[0]=0;
					for (int c=3;c<3+wallCount;c++) {
						// On the first push tick every wall whose bottom lines up with the hero's
						// and whose side exactly touches the hero's leading side is set to slide
						// (state 2) the same way; sprites[8] supplies the wall size.
						if (y[0]+sprites[0].height==y[c]+sprites[8].height) {
							if (reverse[0]==0) {
								if (x[0]-(x[c]+sprites[8].width)==0) {
									reverse[c]=0;
									state[c]=2;
									count[c]=0;
								}
							} else if (x[c]-(sprites[8].width+x[0])==0) {
								reverse[c]=1;
								state[c]=2;
								count[c]=0;
							}
						}
					}
				}
				// The hero then moves 2 pixels a tick for 8 ticks, the same 16 pixels the wall
				// slides, and stands.
				if (count[0]>7) {
					state[0]=2;
					break;
				}
				if (reverse[0]==0) x[0]-=2; else x[0]+=2;
				if (count[0]!=0) frame[0]=(byte) (10+count[0]%4);
				count[0]++;
				break;
			case 5: //jump right
				// Rail ride along one diagonal: right or down gives dir -1, moving right and down,
				// while left or up gives 1, moving back. Each pass through steps 2-5 covers 8
				// pixels in x and 8 in y. With no key dir is 0, so the pose is redrawn without
				// moving.
				int dir=0;
				
				if (GameCanvas.keyRight | GameCanvas.keyDown) {
					dir=-1;
					if (reverse[0]!=1)
						if (count[0]<6) count[0]++; 
						else count[0]=2;
					reverse[0]=1;
				}
				else if (GameCanvas.keyLeft | GameCanvas.keyUp) {
					dir=1;
					if (reverse[0]!=0)
						if (count[0]>2) count[0]--; 
						else count[0]=5;
					reverse[0]=0;
				}
				// count wraps within 2-5, so the step cycle repeats.
				if (count[0]<2) count[0]=5;
				if (count[0]>5) count[0]=2;
				switch (count[0]) {
					case 0: frame[0]=1; break;
					case 1: frame[0]=2; x[0]-=dir*5; y[0]-=dir*1; break;
					case 2: frame[0]=3; x[0]-=dir*3; y[0]-=dir*3;break;
					case 3: frame[0]=4; x[0]-=dir*2; y[0]-=dir*1;break;
					case 4: frame[0]=1; x[0]-=dir*2; y[0]-=dir*3;break;
					case 5: frame[0]=2; x[0]-=dir*1; y[0]-=dir*1;break;
				}
				count[0]-=dir;
				break;
			case 6: //jump left
				// Mirrored rail: right or up moves right and up, left or down moves left and down.
				dir=0;
				if (GameCanvas.keyRight | GameCanvas.keyUp) {
					dir=1;
					if (reverse[0]!=1)
						if (count[0]>2) count[0]--; 
						else count[0]=5;
					reverse[0]=1;
				}
				else if (GameCanvas.keyLeft | GameCanvas.keyDown) {
					dir=-1;
					if (reverse[0]!=0)
						if (count[0]<6) count[0]++; 
						else count[0]=2;
					reverse[0]=0;
				}
				if (count[0]<2) count[0]=5;
				if (count[0]>5) count[0]=2;
				switch (count[0]) {
					case 0: frame[0]=1; break;
					case 1: frame[0]=2; x[0]+=dir*5; y[0]-=dir*1;break;
					case 2: frame[0]=3; x[0]+=dir*3; y[0]-=dir*3;break;
					case 3: frame[0]=4; x[0]+=dir*2; y[0]-=dir*1;break;
					case 4: frame[0]=1; x[0]+=dir*2; y[0]-=dir*3;break;
					case 5: frame[0]=2; x[0]+=dir*1; y[0]-=dir*1;break;
				}
				count[0]-=dir;
				break;
			case 8: //step off the edge
				// Edge step over 12 ticks, freezing GameCanvas from tick 2; x moves -1, -3 and
				// then +8 when facing left or -4 when facing right, a net +4 or -8 pixels, then
				// the hero stands.
				count[0]++;
				switch (count[0]) {
				case 2: GameCanvas.frozen=true; frame[0]=0;break;
				case 4: frame[0]=1;break;
				case 6: frame[0]=0; x[0]+=reverse[0]==0?-1:-1;break;
				case 8: frame[0]=1; x[0]+=reverse[0]==0?-3:-3;break;
				case 10: frame[0]=0; x[0]+=reverse[0]==0?8:-4;break;
				case 12: state[0]=2; break;
				}
				break;
			case 7: //actions
				// Actions are refused in the low pose (frame 18 or above).
				if (frame[0]>=18)  {
					state[0]=2;
					return;
				}
				// dir is -1 facing left and 1 facing right; each action runs on count[0], which
				// rises at the end of this case.
				dir=reverse[0]==0?-1:1;

				switch (GameCanvas.selectedAction) {
					case 0: //horizontal laser
						switch (count[0]) {
							case 0:
								frame[0]=0;
								//check the block in front
								int t=(x[0]+(sprites[0].width>>1))+(dir<0?-9:9);
								if (GameCanvas.level.getTileAttr(t,y[0]+sprites[0].height+8)!=6)
									{ state[0]=2; return; }
								if (GameCanvas.level.getTileAttr(t,y[0]+sprites[0].height-8)!=0)
									{ state[0]=2; return; }
								if (GameCanvas.level.getTileAttr(t,y[0]+sprites[0].height-8*2)!=0)
									{ state[0]=2; return; }
								
								// Nudges x relative to the 16-pixel grid; facing right at x 21, h
								// is 13 and x becomes 16, so (x+8)%16 is 8.
								int h=(x[0]+8)%16;
								if (h>8) x[0]+=dir*(8-h);
								else if (h<8) x[0]-=dir*h;
								break;
							case 1:
								frame[0]=9;
								break;
							case 2:
								// The wide firing sheet is offset by this shift; step 15 subtracts
								// the same amount, leaving x unchanged overall.
								x[0]+=dir<0?-12:1;
								frame[0]=1;
								GameCanvas.frozen=true;
								break;
							case 3:
								frame[0]=2;
								break;
							case 6: 
								// Steps 6, 9 and 12 restart sound 4; the other later steps cycle
								// frames 0-2.
								canvas.player.playSound(4,1);
								break;
							case 9: 
								canvas.player.stopSound();
								canvas.player.playSound(4,1);
								break;
							case 12:
								canvas.player.stopSound();
								canvas.player.playSound(4,1);
								break;
							case 15: 
								canvas.player.stopSound();
								canvas.player.playSound(4,1);
								GameCanvas.frozen=false;
								x[0]-=dir<0?-12:1;
								h=(x[0]+8)%16;
								// Paints the block in front at floor level, choosing the column
								// from the facing and the 16-pixel phase h.
								GameCanvas.level.paintBlock(x[0]+(dir<0?-16-(h==8?-8:0):PLAYER_SPRITE.width+(h>=8?-8:0)),y[0]+PLAYER_SPRITE.height,false);
								state[0]=2;
								// Spends the action: it is locked again, selecting becomes whether
								// any action is still unlocked, and if one is, selectedAction
								// advances cyclically through 0-4 to the next unlocked one;
								// otherwise it becomes -1. The search loop ends only if an
								// unlocked entry lies in 0-4.
								if (GameCanvas.selectedAction!=-1) 
									GameCanvas.unlockActions[GameCanvas.selectedAction]=false;
								GameCanvas.selecting=false;
								for (int c=0;c<GameCanvas.unlockActions.length;c++)
									GameCanvas.selecting|=GameCanvas.unlockActions[c];
								if (!GameCanvas.selecting)
									GameCanvas.selectedAction=-1;
								else {
									GameCanvas.selectedAction++;
									if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									while (!(GameCanvas.unlockActions[GameCanvas.selectedAction] & GameCanvas.selecting)) {
										GameCanvas.selectedAction++;
										if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									}
								}	
								break;
							default:
								frame[0]=(byte) (count[0]%3);
								break;
						}
						break;
					case 1: //laser that destruct two blocks simultaneously
						switch (count[0]) {
							case 0:
								frame[0]=0;
								
								//check the block in front
								int t=(x[0]+(sprites[0].width>>1))+(dir<0?-9:9);
								if (GameCanvas.level.getTileAttr(t,y[0]+sprites[0].height+8)!=6)
									{ state[0]=2; return; }
								if (GameCanvas.level.getTileAttr(t,y[0]+sprites[0].height-8)!=0)
									{ state[0]=2; return; }
								if (GameCanvas.level.getTileAttr(t,y[0]+sprites[0].height-8*2)!=0)
									{ state[0]=2; return; }
								
								int h=(x[0]+8)%16;
								if (h>8) x[0]+=dir*(8-h);
								else if (h<8) x[0]-=dir*h;
								
								// Unlike action 0, the freeze starts at step 0.
								GameCanvas.frozen=true;
								break;
							case 1:
								frame[0]=9;
								break;
							case 2:
								x[0]+=dir<0?-9:0;
								frame[0]=3;
								break;
							case 3:
								// Steps 3 and 4 hop 7 pixels forward, 6 up and then 6 down; steps
								// 15 and 16 reverse these shifts and the step-2 shift, so for
								// either facing the hero ends where it started.
								x[0]+=dir<0?-7:7;
								y[0]-=6;
								frame[0]=5;
								canvas.player.playSound(5,9);
								break;
							case 4:
								x[0]+=dir<0?-7:7;
								y[0]+=6;
								break;
							case 15: 
								canvas.player.stopSound();
								x[0]-=dir<0?-7:7;
								y[0]-=6;
								h=(x[0]+8)%16;
								// Paints with the second argument true, used by this two-block
								// laser and by action 3.
								GameCanvas.level.paintBlock(x[0]-(dir<0?-16:7)+(dir<0?-16-(h==8?-8:0):PLAYER_SPRITE.width+(h>=8?-8:0)),y[0]+6+PLAYER_SPRITE.height,true);
								frame[0]=5;
								break;
							case 16: 
								GameCanvas.frozen=false;
								x[0]-=dir<0?-16:7;
								y[0]+=6;
								frame[0]=3;
								state[0]=2;
								if (GameCanvas.selectedAction!=-1) GameCanvas.unlockActions[GameCanvas.selectedAction]=false;
								GameCanvas.selecting=false;
								for (int c=0;c<GameCanvas.unlockActions.length;c++)
									GameCanvas.selecting|=GameCanvas.unlockActions[c];
								if (!GameCanvas.selecting)
									GameCanvas.selectedAction=-1;
								else {	
									GameCanvas.selectedAction++;
									if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									while (!(GameCanvas.unlockActions[GameCanvas.selectedAction] & GameCanvas.selecting)) {
										GameCanvas.selectedAction++;
										if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									}
								}	
								break;
							default:
								switch (count[0]%4) {
									case 0: frame[0]=4; break;
									case 1: frame[0]=6; break;
									case 2: frame[0]=4; break;
									case 3: frame[0]=5; break;
								}
								break;
						}
						break;
						
					case 2: //mechanism fire low one block 
						switch (count[0]) {
							case 0:
								frame[0]=0;
								// Needs attribute 6 in the tile directly beside the hero at its
								// lowest row.
								if (GameCanvas.level.getTileAttr(x[0]+(dir<0?-1:sprites[0].width),y[0]+sprites[0].height-1)!=6)
								  { state[0]=2; return; }
								GameCanvas.frozen=true;
								break;
							case 1:
								frame[0]=9;
								break;
							case 2:
								x[0]+=dir<0?-13:0;
								frame[0]=7;
								break;
							case 15: 
								canvas.player.stopSound();
								GameCanvas.frozen=false;
								x[0]-=dir<0?-13:0;
								int h=(x[0]+8)%16;
								// The painted block sits one 16-pixel row above floor level.
								GameCanvas.level.paintBlock(x[0]+(dir<0?-16-(h==8?-8:0):PLAYER_SPRITE.width+(h>=8?-8:0)),y[0]+PLAYER_SPRITE.height-16,false);
								state[0]=2;
								if (GameCanvas.selectedAction!=-1) GameCanvas.unlockActions[GameCanvas.selectedAction]=false;
								GameCanvas.selecting=false;
								for (int c=0;c<GameCanvas.unlockActions.length;c++)
									GameCanvas.selecting|=GameCanvas.unlockActions[c];
								if (!GameCanvas.selecting)
									GameCanvas.selectedAction=-1;
								else {	
									GameCanvas.selectedAction++;
									if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									while (!(GameCanvas.unlockActions[GameCanvas.selectedAction] & GameCanvas.selecting)) {
										GameCanvas.selectedAction++;
										if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									}
								}
								break;
							default:
								frame[0]=(byte) (7+count[0]%3);
								// On even steps sound 6 restarts.
								if (count[0]%2==0) {
									canvas.player.stopSound();
									canvas.player.playSound(6,2);
								}
								
								break;
						}
						break;
					case 3: //mechanism rapidfire one block high
						switch (count[0]) {
							case 0:
								frame[0]=0;
								if (GameCanvas.level.getTileAttr(x[0]+(dir<0?-1:sprites[0].width),y[0]+sprites[0].height-1)!=6)
								  { state[0]=2; return; }
								GameCanvas.frozen=true;
								break;
							case 1:
								frame[0]=9;
								break;
							case 2:
								canvas.player.playSound(7,9);
								x[0]+=dir<0?-12:0;
								frame[0]=10;
								break;
							case 15: 
								canvas.player.stopSound();
								GameCanvas.frozen=false;
								x[0]-=dir<0?-12:0;
								int h=(x[0]+8)%16;
								GameCanvas.level.paintBlock(x[0]+(dir<0?-16-(h==8?-8:0):PLAYER_SPRITE.width+(h>=8?-8:0)),y[0]+PLAYER_SPRITE.height-16,true);
								state[0]=2;
								if (GameCanvas.selectedAction!=-1) GameCanvas.unlockActions[GameCanvas.selectedAction]=false;
								GameCanvas.selecting=false;
								for (int c=0;c<GameCanvas.unlockActions.length;c++)
									GameCanvas.selecting|=GameCanvas.unlockActions[c];
								if (!GameCanvas.selecting)
									GameCanvas.selectedAction=-1;
								else {	
									GameCanvas.selectedAction++;
									if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									while (!(GameCanvas.unlockActions[GameCanvas.selectedAction] & GameCanvas.selecting)) {
										GameCanvas.selectedAction++;
										if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
									}
								}
								break;
							default:
								frame[0]=(byte) (10+count[0]%2);
								break;
						}
						break;
					case 4: //walking bomb
						switch (count[0]) {
							case 0:
								frame[0]=0;
								break;
							case 1:
								frame[0]=9;
								break;
							case 2:
								frame[0]=0;
								break;
							case 3:
								show[2]=true;
								// The bullet starts 10 pixels left of the hero when facing left or
								// at its right edge, 10 pixels below its top, and flies the hero's
								// way.
								x[2]=x[0]+(reverse[0]==0?-(8+2):sprites[0].width);
								y[2]=y[0]+8+2;
								reverse[2]=reverse[0];
								count[2]=0;
								if (GameCanvas.selectedAction!=-1) GameCanvas.unlockActions[GameCanvas.selectedAction]=false;
								GameCanvas.selecting=false;
								for (int c2=0;c2<GameCanvas.unlockActions.length;c2++)
									GameCanvas.selecting|=GameCanvas.unlockActions[c2];
								if (!GameCanvas.selecting) {
									GameCanvas.selectedAction=-1;
									break;
								}
								GameCanvas.selectedAction++;
								if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
								while (!(GameCanvas.unlockActions[GameCanvas.selectedAction] & GameCanvas.selecting)) {
									GameCanvas.selectedAction++;
									if (GameCanvas.selectedAction>4) GameCanvas.selectedAction=0;
								}
								state[0]=2;
								break;
						}
						break;
					default: //no action
						// No selected action (-1 or out of range) goes straight back to stand.
						state[0]=2;
				}
				count[0]++;
				break;
		}
		
		//animation move
		x[0]+=dx[0];
		y[0]+=anim8[0]>>3;
		
		boolean vertical=false;
		byte dx1=dx[0];
		byte anim81=anim8[0];
		
		// The action state skips all collision and contact checks, and rail states skip the
		// horizontal and floor checks.
		if (state[0]!=7) {
			if (state[0]!=6 & state[0]!=5) { 
				
				boolean horizontalLock=false;
				boolean highBarrierLock=false;
				// Moving right, probes the right side at the lowest row and down that column, and
				// at the head only in the air. A hit stops the hero; on the ground a type-7 tile
				// (pushable wall) starts the push state instead of standing.
				if (dx[0]>0) {
					short t=readTile(0,(byte)5);
					short t2=readTile(0,(byte)6);
					short t3=readTile(0,(byte)4);
					
					if (t2!=0 | t!=0 | (t3!=0 & state[0]==3)) {
						horizontalLock=true;
						dx[0]=0;
						if (state[0]!=3) {
							state[0]=2;
							highBarrierLock=true;
						}
						if (t==7 & (state[0]!=3)) {
							state[0]=4;
							frame[0]=10;
							count[0]=0;
							highBarrierLock=false;
						}
					}
				} else //backward
				if (dx[0]<0) {
					// Moving left mirrors this, but here the push test runs whenever the low left
					// probe reads 7 on the ground, blocked or not.
					short t=readTile(0,(byte)2);
					short t2=readTile(0,(byte)1);
					short t3=readTile(0,(byte)0);
					
					if (t2!=0 | t!=0 | (t3!=0 & state[0]==3)) {
						horizontalLock=true;
						dx[0]=0;
						if (state[0]!=3) {
							state[0]=2;
							highBarrierLock=true;
						}
					}
					if (t==7 & (state[0]!=3)) {
						state[0]=4;
						frame[0]=10;
						count[0]=0;
						highBarrierLock=false;
					}
				}
				
				// Blocked moving right, x snaps down to the 8-pixel grid: 21 becomes 16.
				if (horizontalLock)
					if (dx1>0) {x[0]-=x[0]%8;}
					else if (dx1<0) {x[0]+=x[0]%8;}
				
				// After a grounded stop, picks the low or normal standing frame.
				if (highBarrierLock) {
					if (readTile(0,(byte)0)!=0) frame[0]=18;
					else frame[0]=0;
				}
			}
			
			if (state[0]!=6 & state[0]!=5) {
				// Not moving up, no floor under both bottom corners makes the hero airborne, and
				// floor after being airborne lands it. Moving up, a tile at head height stops the
				// rise.
				if (anim8[0]>=0) {
					if (readTile(0,(byte)3)==0 & readTile(0,(byte)7)==0) 
						state[0]=3;
					else if (state[0]==3) { //landing
						vertical=true;
						anim8[0]=0;
						state[0]=2;
					}
				} else if (readTile(0,(byte)0)!=0 | readTile(0,(byte)4)!=0) { //head hit
					vertical=true;
					anim8[0]=0;
				}
			} else if (state[0]==5) {
				// A ride ends at the opposite rail end, read with the same probes that start
				// rides.
				if (reverse[0]==1 && readTile(0,(byte)3)==3) {
					vertical=true;
					state[0]=2;
				}
				if (reverse[0]==0 && readTile(0,(byte)7)==2) {
					vertical=true;
					state[0]=2;
					// keyUp is cleared so the next stand tick does not start another ride or jump
					// from the same press.
					GameCanvas.keyUp=false;
				}
			}
			else if (state[0]==6) {
				if (reverse[0]==0 && readTile(0,(byte)7)==5) {
					vertical=true;
					state[0]=2;
				}
				if (reverse[0]==1 && readTile(0,(byte)3)==4) {
					vertical=true;
					state[0]=2;
					GameCanvas.keyUp=false;
				}
			}
			
			// Landings and head hits snap y to the 8-pixel grid unless the hero was moving up this
			// tick.
			if (vertical && anim81>=0) y[0]-=y[0]%8;
			
			//touch ghost
			if (show[1] && collides(1,0)) 
				if (state[1]==1) {
					// Reaching the ghost after every bonus is collected saves progress once per
					// new level; finishing level 10 clears the map, reloads assets and returns to
					// the menu with GameCanvas.state 1, otherwise the next level starts.
					if (GameCanvas.savedLevel<GameCanvas.currentLevel) {
						GameCanvas.savedLevel=GameCanvas.currentLevel;
						GameCanvas.persistSettings(false);
					}
					//last level finished
					if (GameCanvas.savedLevel==10 && GameCanvas.currentLevel==10) {
						GameCanvas.level.clearTiles();
						canvas.showScreen(3);
						GameCanvas.level.loaded=false;
						GameCanvas.level.loadAssets();
						GameCanvas.menu.setMenu(0);
						GameCanvas.state=1;
						return;
					}
					GameCanvas.currentLevel++;
					GameCanvas.resetGame();
					canvas.showScreen(2);
					return;
				} 
			
			
			//touch items
			for(int c=33;c<33+itemCount;c++) 
				if (show[c] && collides(c,0)) {
					// Bonuses (2) lower score, store their item number minus 1 and open the exit
					// when score reaches 0. Types 3-7 unlock actions 0-4; an already unlocked
					// action leaves the pickup in place, and an unlock selects that action when
					// nothing is being selected.
					int i=type[c];
					switch (i) {
						case 2: //bonus
							GameCanvas.score--; 
							GameCanvas.carriedItem=(byte)(state[c]-1);
							removeClone(c);
							canvas.player.playSound(1,1);
							if (GameCanvas.score==0)
								state[1]=1;
							break;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							byte action=(byte) (i-3);
							if (!GameCanvas.unlockActions[action]) {
								removeClone(c); //action
								canvas.player.playSound(10,1);
								GameCanvas.unlockActions[action]=true;
							}
							if (!GameCanvas.selecting) {
								GameCanvas.selectedAction=action;
								GameCanvas.selecting=true;
							}
							break;
					}
				}
			
			//touch bombs
			for(int c=23;c<23+bombCount;c++) 
				if (show[c] && state[c]!=6 && this.collides(c,0)) {
					// Touching a walking bomb that is not dying vibrates, blocks the calling
					// thread for a second, shows screen 1 and restarts through resetGame.
					switch (type[c]) {
						case 13: //walking bomb
							if (c<23+bombCount) {
								canvas.player.vibrate(100, 200);
								try {
									Thread.sleep(1000); 
								} catch (Exception err) {};
								canvas.showScreen(1);
								GameCanvas.resetGame();
							}
							return;
					}
				}
		}
	}
	
	/**
	 * Returns the tile attribute at one probe point of an object's current frame: 0 and 4 on the
	 * head line left and right, 3 and 7 or 8 just below the bottom left and right, 2 and 5 on the
	 * lowest row, 9 and 10 one pixel outside on the lowest row, 1 and 6 the first non-zero
	 * attribute scanning down the left or right column. Other codes return 0.
	 */
	private short readTile(int obj, byte checkType) {
		int frame1=frame[obj];
		int type1=type[obj];
		int x1=x[obj];
		switch (checkType) {
			case 0: return (short) GameCanvas.level.getTileAttr(x1,y[obj]+sprites[type1].originY[frame1]);
			case 3: return (short) GameCanvas.level.getTileAttr(x1,y[obj]+sprites[type1].height); 
			case 8:
			case 7:
			return (short) GameCanvas.level.getTileAttr((x1+sprites[type1].width-1),y[obj]+sprites[type1].height); 
			case 9: return (short) GameCanvas.level.getTileAttr(x1-1,y[obj]+sprites[type1].height-1);
			case 2: return (short) GameCanvas.level.getTileAttr((x1),y[obj]+sprites[type1].height-1);
			case 4: return (short) GameCanvas.level.getTileAttr(x1+sprites[type1].width-1,y[obj]+sprites[type1].originY[frame1]);
			case 5: return (short) GameCanvas.level.getTileAttr(x1+sprites[type1].width-1,y[obj]+sprites[type1].height-1);
			case 6:
			byte temp=0;
			// In state 3 the scan covers the sprite's height minus one; otherwise it ends at
			// absolute row 16, so it runs only for objects above that row, and it returns 0 when
			// nothing is found.
			for(int height=y[obj];height<(state[obj]==3?(y[obj]+sprites[type1].height-1):16);height++) {
				temp=(byte) GameCanvas.level.getTileAttr(x1+sprites[type1].width-1,height);
				if (temp!=0) break;
			}
			return temp;
			case 1: 
			temp=0;
			for(int height=y[obj];height<(state[obj]==3?(y[obj]+sprites[type1].height-1):16);height++) {
				temp=(byte) GameCanvas.level.getTileAttr(x1,height);
				if (temp!=0) break;
			}
			return temp;
			case 10: return (short) GameCanvas.level.getTileAttr(x1+sprites[type1].width,y[obj]+sprites[type1].height-1);
		} 
		
		return 0;
	}

	
	//bounding box overlap test
	public boolean collides(int o1, int o2) {
		// Boxes come from each object's current frame origin and size. The ghost's box shrinks 17
		// pixels on every side and the hero's 4, so a hero frame spanning x 10-30 tests as 14-26.
		// Edges that only touch still count as overlap.
		int x1=x[o1]+sprites[type[o1]].originX[frame[o1]];
		int y1=y[o1]+sprites[type[o1]].originY[frame[o1]];
		int x2=x[o2]+sprites[type[o2]].originX[frame[o2]];
		int y2=y[o2]+sprites[type[o2]].originY[frame[o2]];

		int ox1=x1+sprites[type[o1]].widths[frame[o1]];
		int oy1=y1+sprites[type[o1]].heights[frame[o1]];
		int ox2=x2+sprites[type[o2]].widths[frame[o2]];
		int oy2=y2+sprites[type[o2]].heights[frame[o2]];
		
		//heavy correct
		if (o1==1) {
			x1+=17;y1+=17;
			ox1-=17;oy1-=17;
		}
		if (o2==1) {
			x2+=17;y2+=17;
			ox2-=17;oy2-=17;
		}
		
		//light correction
		if (o1==0) {
			x1+=4;y1+=4;
			ox1-=4;oy1-=4;
		}
		if (o2==0) {
			x2+=4;y2+=4;
			ox2-=4;oy2-=4;
		}
		if (!(x1>ox2 || y1>oy2 || ox1<x2 || oy1<y2)) { 
			return true; 	
		}
		
		return false;
	}

	/**
	 * Animates the menu scene with slot 78 on the hero sheet, 79 on the walking-bomb sheet and 77
	 * as the mechanism frame counter, drawing directly in screen coordinates on a 128-pixel-wide
	 * strip.
	 */
	public void updateMenuBackground() {
		short speed=5;
		
		// Types are set on every call so the sprites[type] width lookups below hit the hero and
		// walking-bomb sheets.
		type[78]=0;
		type[79]=13;
		
		countdown--;
		for(int c=78;c<80;c++) {
			// A runner stays visible while moving left until x+3*width drops to 0, or while moving
			// right until x reaches 128.
			if ((reverse[c]==0 & x[c]+3*sprites[type[c]].width>0) | (reverse[c]==1 & x[c]<128))			
				show[c]=true;
			else show[c]=false;
		}
		// Spawns only when hidden, when the shared countdown has run out, and on a random
		// remainder below 5, a few percent of calls. Each runner picks row 4 or 84 and enters from
		// either side.
		if (show[78]==false & countdown<=0 && Math.abs(GameCanvas.random.nextInt() % 100)<5) {
			countdown=speed;
			
			if (GameCanvas.random.nextInt()%2==0) y[78]=4;
			else y[78]=84;

			if (GameCanvas.random.nextInt()%2==0) { 
				x[78]=-sprites[0].width; 
				reverse[78]=1;
			}
			else { 
				x[78]=128; 
				reverse[78]=0;
			}
		} 
		
		if (show[79]==false && countdown<=0 && Math.abs(GameCanvas.random.nextInt() % 100)<5) {
			countdown=speed;
			if (GameCanvas.random.nextInt()%2==0) y[79]=4;
			else y[79]=84;

			if (GameCanvas.random.nextInt()%2==0) { 
				x[79]=-sprites[13].width; 
				reverse[79]=1;
			}
			else { 
				x[79]=128; 
				reverse[79]=0;
			}
		}
		
		//update state
		if (show[78]) {
			// Runners on the same row going opposite ways make the hero runner turn, so the two
			// travel the same way.
			if (y[78]==y[79]) {
				if (reverse[78]!=reverse[79]) reverse[78]=reverse[78]==0?(byte)1:(byte)0;
			}
			// Hero runner frames cycle 1-4 and bomb frames 0-3, both moving 4 pixels per call.
			frame[78]=(byte) (1+count[78]++%4);
			if (count[78]==4) count[78]=0;
			x[78]-=reverse[78]==0?4:-4;
		}
		if (show[79]) {
			frame[79]=(byte) (count[79]++%4);
			if (count[79]==4) count[79]=0;
			x[79]-=reverse[79]==0?4:-4;
		}
		
		// frame[77] cycles from 0 to frameCount-1; the same frame is drawn twice, at (16, 72) and
		// (94, 72).
		if (frame[77]++==sprites[11].frameCount-1) 
			frame[77]=0;
		sprites[11].setFrame(frame[77]);
		sprites[11].setShift(16,6*12);
		sprites[11].draw();
		sprites[11].setShift(47*2,6*12);
		sprites[11].draw();
		
		//draw
		if (show[78]) {
			sprites[0].setFrame(frame[78]);
			// Facing left (reverse 0) draws flipped horizontally.
			sprites[0].flip=reverse[78]==0?DirectGraphics.FLIP_HORIZONTAL:0;
			sprites[0].setShift(x[78],y[78]);
			sprites[0].draw();
		}
		if (show[79]) {
			sprites[13].setFrame(frame[79]);
			sprites[13].flip=reverse[79]==0?DirectGraphics.FLIP_HORIZONTAL:0;
			sprites[13].setShift(x[79],y[79]+4);
			sprites[13].draw();
		}
	}
	
	/**
	 * Draws in a fixed order: the ghost with bonus icons, transporters, items, walls, bullet,
	 * bombs, then the hero on top. Each object is tested against a 128 by 112 view at ScrollMap's
	 * scroll, and the result is stored in show, which the update methods read on the next tick.
	 */
	public void render() {
		//ghost with the collected bonuses
		if (show[1]=((x[1]+sprites[type[1]].width>ScrollMap.scrollX) && x[1]<ScrollMap.scrollX+128
			&& y[1]+sprites[type[1]].height>ScrollMap.scrollY && y[1]<ScrollMap.scrollY+112)) {
			// show[1] is assigned inside the test above, so an off-screen ghost cannot be touched
			// and plays no sounds.
			int shiftX1=x[1]-ScrollMap.scrollX;
			int shiftY1=y[1]-ScrollMap.scrollY;
			sprites[1].setShift(shiftX1,shiftY1+sprites[1].height%5); 
			sprites[1].draw();
			
			
			// One icon per placed bonus at fixed offsets; icons with an index at or above score
			// get frame 1. With phase 5 and score 2, icons 0 and 1 show frame 0 and icons 2-4
			// frame 1.
			for(int j=0;j<GameCanvas.phase;j++) {
				int offX=0,offY=0;
				switch (j) {
					case 0: offX=14;offY=4; break;
					case 1: offX=8;offY=4; break;
					case 2: offX=8*2+4;offY=4; break;
					case 3: offX=2;offY=4; break;
					case 4: offX=3*8+2;offY=4; break;
					case 5: offX=2;offY=12; break;
					case 6: offX=3*8+2;offY=12; break;
					case 7: offX=2;offY=8*2+3; break;
					case 8: offX=3*8+2;offY=8*2+3; break;
				}
				
				WALL_SPRITE.setFrame(j>=GameCanvas.score?1:0);
				WALL_SPRITE.setShift(shiftX1+offX,shiftY1+offY);
				WALL_SPRITE.draw();
				// The ghost figure is clipped to a small window and lifted by anim, so it rises
				// out of view; the clip is then restored to the full 152 by 136 area.
				GameCanvas.graphics.setClip(shiftX1+9,shiftY1+11,6*2+2,8*2+6);
				GHOST_SPRITE.setShift(shiftX1+9,(shiftY1+11)-anim);
				GHOST_SPRITE.draw();
				GameCanvas.graphics.setClip(0,0,152,136);
			}

		}

		for(int i=57;i<57+transportCount;i++) {
			int type2=type[i];
			// Type 12 draws with sprites[1]; type 11 advances its frame on every render call.
			if (type2==12) type2=1;
			if (type2==11) {
				frame[i]++;
				if (frame[i]>=sprites[type2].frameCount) frame[i]=0;
				sprites[type2].setFrame(frame[i]);
			}
			if ((x[i]+sprites[type2].width>ScrollMap.scrollX) && x[i]<ScrollMap.scrollX+128
					&& y[i]+sprites[type2].height>ScrollMap.scrollY && y[i]<ScrollMap.scrollY+112)
			{
				show[i]=true;
				sprites[type2].setShift(x[i]-ScrollMap.scrollX,y[i]-ScrollMap.scrollY);
				sprites[type2].draw();
			} else show[i]=false;
		}

		int xshift=0;
		for(int i=33;i<33+itemCount;i++) {
			if (x[i]+sprites[type[i]].width>ScrollMap.scrollX && x[i]<ScrollMap.scrollX+128
					&& y[i]+sprites[type[i]].height>ScrollMap.scrollY && y[i]<ScrollMap.scrollY+112)
					{
				show[i]=true;
				int type2=type[i];
				// Vertical offset from sprite height: a height divisible by 4 gives 4, otherwise
				// the remainder plus 1, so height 14 gives 3.
				int yshift=sprites[type2].height%4;
				if (yshift==0) yshift+=4; else yshift+=1;
				sprites[type2].setFrame(frame[i]);
				sprites[type2].setShift(x[i]-ScrollMap.scrollX,y[i]-ScrollMap.scrollY+yshift);
				sprites[type2].flip=reverse[i]==0?DirectGraphics.FLIP_HORIZONTAL:0;
				sprites[type2].draw();
				// Bonuses also show their item icon, frame state-1, on top.
				if (type2==2) {
					GameCanvas.slotItemSprite.setFrame(state[i]-1);
					GameCanvas.slotItemSprite.setShift(x[i]-ScrollMap.scrollX+1,y[i]-ScrollMap.scrollY+yshift+2);
					GameCanvas.slotItemSprite.draw();
				}
			}
			else show[i]=false;
		}
		
		for(int i=3;i<3+wallCount;i++) {
			if (x[i]+sprites[type[i]].width>ScrollMap.scrollX && x[i]<ScrollMap.scrollX+128
					&& y[i]+sprites[type[i]].height>ScrollMap.scrollY && y[i]<ScrollMap.scrollY+112)
			{
				show[i]=true;
				int type2=type[i];
				int ys2=0;
				// Type-8 walls draw 4 pixels lower.
				if (type2==8) {
					ys2=4;
				}
				if (type2==9) {
					sprites[9]=levelFlags[GameCanvas.currentLevel-1]?BOMB_SPRITE:BONUS_SPRITE;
				}	
				// The door is drawn before its frame, clipped to its own rectangle and raised by
				// count, so lifting it hides its top.
				if (type2==10) {
					GameCanvas.graphics.setClip(x[i]-ScrollMap.scrollX+3,y[i]+6-ScrollMap.scrollY,DOOR_SPRITE.width,DOOR_SPRITE.height);
					DOOR_SPRITE.setShift(x[i]-ScrollMap.scrollX+3,y[i]+6-ScrollMap.scrollY-(count[i]));
					DOOR_SPRITE.draw();
					GameCanvas.graphics.setClip(0,0,128+24,136);
				}
				sprites[type2].setFrame(frame[i]);
				sprites[type2].setShift(x[i]-ScrollMap.scrollX,y[i]-ScrollMap.scrollY+ys2);
				sprites[type2].draw();
			}
			else show[i]=false;
		}
		
			if (show[2]) {
				sprites[7].setShift(x[2]-ScrollMap.scrollX,y[2]-ScrollMap.scrollY);
				// count%8 adds a quarter turn of 0, 90, 180 or 270 to the flip value, and the
				// frame alternates between 1 and 2, spinning the shot.
				switch (count[2]%8) {
					case 0: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL:0; break;
					case 1: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL+90:90; break;
					case 2: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL+90:90; break;
					case 3: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL+180:180; break;
					case 4: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL+180:180; break;
					case 5: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL+270:270; break;
					case 6: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL+270:270; break;
					case 7: sprites[7].flip=reverse[2]==0?DirectGraphics.FLIP_HORIZONTAL:0; break;
				}
				sprites[7].setFrame(1+count[2]%2);
				sprites[7].draw();
			}
		
		for(int i=23;i<23+bombCount;i++) {
			if (x[i]+sprites[type[i]].width>ScrollMap.scrollX && x[i]<ScrollMap.scrollX+128
					&& y[i]+sprites[type[i]].height>ScrollMap.scrollY && y[i]<ScrollMap.scrollY+112)
					{
				show[i]=true;
				int type2=type[i];
				// Dying bombs (anim8 non-zero) draw anim8 pixels lower inside a clip of their
				// height plus 4, so they sink out of sight.
				if (anim8[i]!=0) {
					GameCanvas.graphics.setClip(x[i]-ScrollMap.scrollX,y[i]-ScrollMap.scrollY,sprites[type[i]].width,sprites[type[i]].height+4);
				}
				
				sprites[type2].setFrame(frame[i]);
				sprites[type2].setShift(x[i]-ScrollMap.scrollX,y[i]-ScrollMap.scrollY+anim8[i]+4);
				sprites[type2].flip=reverse[i]==0?DirectGraphics.FLIP_HORIZONTAL:0;
				sprites[type2].draw();
				if (anim8[i]!=0) {
					GameCanvas.graphics.setClip(0,0,128+24,136);
				}
			}
			else show[i]=false;
		}
		
		// Hero sheet: PLAYER_SPRITE1 during edge-step ticks 6-9, PLAYER_SPRITE2 after step 2 of
		// actions 0-3, PLAYER_SPRITE3 at the bullet launch step, otherwise PLAYER_SPRITE. For
		// actions 0-3 up to step 2 the previous sheet stays.
		switch (state[0]) {
			case 8: sprites[0]=count[0]<6?PLAYER_SPRITE:count[0]<10?PLAYER_SPRITE1:PLAYER_SPRITE; break;
			case 7: 
				switch (GameCanvas.selectedAction) {
					case 0:
					case 1:
					case 2:
					case 3: if (count[0]>2) sprites[0]=PLAYER_SPRITE2; break;
					case 4: sprites[0]=count[0]==3?PLAYER_SPRITE3:PLAYER_SPRITE; break;
					default: break;
				}
				break;
			default: sprites[0]=PLAYER_SPRITE; break;
		}
		
		sprites[0].setFrame(frame[0]);
		// Drawn 4 pixels below its position, like the bombs.
		sprites[0].setShift(x[0]-ScrollMap.scrollX,y[0]-ScrollMap.scrollY+4);
		sprites[0].flip=reverse[0]==0?DirectGraphics.FLIP_HORIZONTAL:0;
		sprites[0].draw();
	}

}
