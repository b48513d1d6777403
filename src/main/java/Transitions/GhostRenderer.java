/*
 * Stands in for a game object during an object fade transition, drawing its image through a
 * transition shader as an owner-drawn sprite. The constructors take a snapshot either from a live
 * object or, for a pending object not yet created, from its object definition. handle advances the
 * transition logic built by CObjectTransitionFactory. When that logic finishes, a fade-in reveals
 * the real object once, and a fade-out queues the live object for destruction once. draw renders
 * the image, with the object's own ink effect, into an offscreen target, then draws that texture
 * back with the transition's shader.
 */
package Transitions;

import Animations.CAnimHeader;

import Banks.CImage;
import Banks.CImageBank;
import Banks.CImageInfo;

import OI.COI;
import OI.CObjectCommon;

import Objects.CObject;

import OpenGL.GLRenderer;

import RunLoop.CRun;
import RunLoop.PendingObject;

import Sprites.CMask;
import Sprites.CSprite;
import Sprites.CSpriteGen;
import Sprites.IDrawable;

public class GhostRenderer implements IDrawable {
	public CRun rh;
	public PendingObject pendingObject;
    public CObject actionObject;
	private CImage image;
	public CSprite ghostSprite;
	public CObjectTransition transitionLogic;
	
	public int layer;
	public int zOrder;

	private float x;
	private float y;
	private int width;
	private int height;
	private float angle = 0.0f;
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	
	private int objectEffect;       //Object original effect
	private int objectEffectParam;  //Object original effect parameter
	private int objectEffectShader; //Object original shader index
	private int effect = 0;
	private int effectParam = 0;
	
    /**
     * Reused buffer filled by getInfo when the definition gives no size.
     */
    private CImageInfo imageInfo = new CImageInfo();
    public boolean isFinished = false;
    /**
     * Guards the fade-in reveal so it runs at most once.
     */
    private boolean creationCalled = false;
    
    //For fade in.
    public int realObjectHandle = -1;
	
	public GhostRenderer(CObject obj, CTransitionData transitionData, boolean isFadeIn) {
		rh = obj.hoAdRunHeader;
		actionObject = obj;
		layer = obj.hoLayer;
		pendingObject = null;

		image = rh.rhApp.imageBank.getImageFromHandle(obj.roc.rcImage);
		x = obj.hoX;
		y = obj.hoY;
		width = obj.hoImgWidth;
		height = obj.hoImgHeight;
		angle = obj.roc.rcAngle;
		scaleX = obj.roc.rcScaleX;
		scaleY = obj.roc.rcScaleY;

		// Without ros, the ghost uses zOrder 1, effect 0 and shader -1, which draw treats as
		// having no object shader.
		if (obj.ros != null) {
            objectEffect = obj.ros.rsEffect;
            objectEffectParam = obj.ros.rsEffectParam;
            objectEffectShader = obj.ros.rsEffectShader;
            effect = obj.ros.rsEffect;
            effectParam = obj.ros.rsEffectParam;
            if (obj.roc != null && obj.roc.rcSprite != null)
                zOrder = obj.roc.rcSprite.sprZOrder;
            else
                zOrder = 1;
		}
        else {
            zOrder = 1;
            objectEffect = 0;
            effect = 0;
            objectEffectParam = 0;
            effectParam = 0;
            objectEffectShader = -1;
        }
		
		// With no transition logic, isFinished starts true, so handle and draw skip all work.
		transitionLogic = CObjectTransitionFactory.createTransition(obj, transitionData, isFadeIn);
		if (transitionLogic != null) {
			transitionLogic.clearObject();
		}
		else {
			isFinished = true;
		}
	}
	
    public GhostRenderer(CObject obj, CTransitionData transitionData) {
        this(obj, transitionData, false);
    }

    public GhostRenderer(CObject obj, CTransitionData transitionData, boolean isFadeIn, int zOrder) {
        this(obj, transitionData, isFadeIn);
        // The explicit zOrder replaces the one taken from the object's sprite.
        this.zOrder = zOrder;
    }

	/**
	 * Used for a pending object, which has no live CObject yet, so image, size and effect come
	 * from its COI definition.
	 */
	public GhostRenderer(CRun rh, PendingObject pendingObject, CObject object) {
		this.rh = rh;
		this.pendingObject = pendingObject;
		this.layer = pendingObject.layer;
		this.zOrder = pendingObject.zOrder;
		actionObject = null;
		realObjectHandle = pendingObject.realObjectHandle;

		COI oi = rh.rhApp.OIList.getOIFromHandle(pendingObject.oi);
		short imageHandle = 0;
		if (oi!=null) {
            objectEffect = oi.oiInkEffect;
            effect = objectEffect;
            objectEffectParam = oi.oiInkEffectParam;
            effectParam = objectEffectParam;
            // An ink effect whose low 12 bits equal 13 gets its shader index from
            // checkOrCreateEffectIfNeeded; every other effect keeps -1.
            if ((objectEffect & 0xfff) == 13 && oi.oiOC != null) {
	            objectEffectShader = oi.oiOC.checkOrCreateEffectIfNeeded(rh.rhApp, oi);
            }
            else
                objectEffectShader = -1;

            if (oi.oiOC != null) {
	            width = oi.oiOC.ocCx;
	            height = oi.oiOC.ocCy;
	            if (oi.oiOC instanceof CObjectCommon) {
		            CAnimHeader ah=((CObjectCommon)oi.oiOC).ocAnimations;
		            // Takes the first frame of the first direction of the first animation,
		            // checking every level for null or empty; otherwise the image handle stays 0.
		            if ( ( ah != null ) && ( ah.ahAnims != null ) && ( ah.ahAnims.length > 0 ) && ( ah.ahAnims[0] != null ) && ( ah.ahAnims[0].anDirs != null ) && ( ah.ahAnims[0].anDirs.length > 0 ) && ( ah.ahAnims[0].anDirs[0] != null ) && ( ah.ahAnims[0].anDirs[0].adFrames != null ) && ( ah.ahAnims[0].anDirs[0].adFrames.length > 0 ) ) {
			            imageHandle = ah.ahAnims[0].anDirs[0].adFrames[0];
		            }
	            }
            }
		}
		this.image = rh.rhApp.imageBank.getImageFromHandle(imageHandle);
		// When the definition reports a zero width or height, both come from the image's own info
		// at scale 1.
		if (width == 0 || height == 0) {
			if (this.image!=null) {
				this.image.getInfo(imageInfo, 0, 1.0f, 1.0f);
				width = imageInfo.width;
				height = imageInfo.height;
			}
		}	
		x = pendingObject.x;
		y = pendingObject.y;
		
		transitionLogic = CObjectTransitionFactory.createTransition(object, pendingObject.fadeInData, true);
		if (transitionLogic != null) {
			transitionLogic.clearObject();
		}
		else {
			isFinished = true;
		}
	}
	
	private void registerSprite() {
        if (rh.spriteGen==null)
            return;
        int xSpot = 0;
        int ySpot = 0;
        if (image!=null) {
            xSpot = image.getXSpot();
            ySpot = image.getYSpot();
        }
        // The sprite rectangle starts at the position minus the hot spot and spans width by
        // height. Passing this as the drawable routes sprite drawing to spriteDraw.
        ghostSprite = rh.spriteGen.addOwnerDrawSprite((int)(x - xSpot), (int)(y - ySpot), (int)(x - xSpot + width), (int)(y - ySpot + height), (short) layer, zOrder, 0, 8, null, this);
	}
	
	/**
	 * Per-frame update. A ghost of a live object follows that object's position, angle and scale
	 * before the transition logic advances.
	 */
	public void handle() {
		if (!isFinished) {
			if (actionObject!=null) {
				x = actionObject.hoX;
				y = actionObject.hoY;
				angle = actionObject.roc.rcAngle;
				scaleX = actionObject.roc.rcScaleX;
				scaleY = actionObject.roc.rcScaleY;
                if (ghostSprite!=null) {
                    int xSpot = 0;
                    int ySpot = 0;
                    if (image!=null) {
                        xSpot = image.getXSpot();
                        ySpot = image.getYSpot();
                    }
                    // The hot spot is scaled so the sprite stays aligned when the object is
                    // resized.
                    ghostSprite.sprX = (int)(x - (xSpot * scaleX));
                    ghostSprite.sprY = (int)(y - (ySpot * scaleY));
                }
			}
			
			if (transitionLogic != null) {
				transitionLogic.handle();
				if (transitionLogic.isFinished) {
					isFinished = true;
				}
			}
			else {
				isFinished = true;
			}
			
			// Runs only on the frame when isFinished first becomes true, because the outer check
			// skips later calls.
			if (isFinished) { // this object is dead now
				onTransitionFinished();
			}
		}
	}
	
	private void onTransitionFinished() {
		if (transitionLogic!=null && transitionLogic.isFadeIn()) {
			// once fade in is finished, show the real object (once only)
			if (!creationCalled) {
				creationCalled = true;
				// A pending object's real instance is found through realObjectHandle in
				// rhObjectList.
				CObject object = actionObject;
				if (object == null) {
					if (realObjectHandle != -1) {
						object = rh.rhObjectList[realObjectHandle];
					}
				}
				if (object != null) {
					// Skipped when bit 0 of hoFlags is set. That is the bit set just before
					// destroy_Add, so the fade-out branch queues each object only once.
					if((object.hoFlags & 1) == 0) {
						// Clears flag 0x80, shows the object and marks it changed and modified, so
						// the real object appears where the ghost ends.
						object.hoFlags &= ~0x80;
						CRun.objectShow(object);
						if (object.roc != null) {
							object.roc.rcChanged = true;
						}
						object.modif();
						object.hoCallRoutine = true;
						return;
					}
				}
			}
		} 
		else {
			// once fade out is finished, the ghost's underlying object
			// is destroyed.
			if (actionObject!=null && (actionObject.hoFlags & 1) == 0) {
				// Bit 0 is set before destroy_Add so a repeated call does not queue the same
				// object twice.
				actionObject.hoFlags |= 1;
	            rh.destroy_Add(actionObject.hoNumber);
			}
		}
	}
	
	/**
	 * Two passes: the image is drawn into an object render target, then that target is drawn to
	 * the screen through the transition shader. Nothing is drawn unless the logic reports a shader
	 * index.
	 */
	public void draw() {
		if (!isFinished && transitionLogic!=null) {
		    if (image!=null && width>0 && height>0) {
                int transitionShader = transitionLogic.getShaderIndex();
                if (transitionShader != -1) {
                    int xSpot = image.getXSpot();
                    int ySpot = image.getYSpot();

                    // Absolute scale values are used because negative scales mirror the image. A
                    // product that truncates to 0 skips drawing.
                    int imageWidth = (int) (width * Math.abs(scaleX));
                    int imageHeight = (int) (height * Math.abs(scaleY));

                    if (imageWidth > 0 && imageHeight > 0) {
                        int renderID = GLRenderer.inst.beginObjectRender(imageWidth, imageHeight);
                        // The base offset is the negative top-left of the scaled image. For
                        // example, x 100, xSpot 10 and scaleX 2 give a base of -80.
                        GLRenderer.inst.setBase(-((int) (x - scaleX * xSpot)), -((int) (y - scaleY * ySpot)));
                        if (objectEffectShader != -1) {
                            GLRenderer.inst.setEffectShader(objectEffectShader);
                        }
                        GLRenderer.inst.renderScaledRotatedImage2(image, true, angle, scaleX, scaleY, 1, (int) x, (int) y, objectEffect, objectEffectParam);

                        if (objectEffectShader != -1) {
                            GLRenderer.inst.removeEffectShader();
                        }
                        // The base is reset before the render ends, so later drawing is not
                        // offset.
                        GLRenderer.inst.setBase(0, 0);
                        GLRenderer.inst.endObjectRender();

                        GLRenderer.inst.setEffectShader(transitionShader);
                        GLRenderer.inst.setBackgroundUse(transitionShader);
                        // The logic sets its own shader state before the texture is drawn back at
                        // the object's scaled top-left.
                        transitionLogic.prepareShader();
                        GLRenderer.inst.renderFboTexture(renderID, (int) (x - xSpot * scaleX), (int) (y - ySpot * scaleY), imageWidth, imageHeight, transitionShader);
                        GLRenderer.inst.removeEffectShader();
                    }
                }
		    }
		}
	}	
	
	/**
	 * Forwards to the logic's timer; does nothing when no logic exists.
	 */
	public void startTransitionTimer() {
		if (transitionLogic!=null) {
			transitionLogic.startTimer();
		}
	}
	
	@Override
    public void spriteKill(CSprite spr) {}

	@Override
    public void spriteDraw(CSprite spr, CImageBank imageBank, int xOffset, int yOffset) {
		// The offsets and image bank are ignored; draw works from the ghost's own position.
		draw();
	}

	@Override
    public CMask spriteGetMask() {
		return null;
	}
}
