/*
 * Renders a 3D scene through the libGDX glTF scene manager into an offscreen framebuffer, reads
 * the pixels back every frame and hands them to GLRenderer. Static methods called from outside
 * only queue work in shared static maps and lists: files to load, textures, material sets, lights
 * and animation commands. render() drains these on the GL thread. It builds instances, uploads
 * textures, applies animation changes and rebuilds the shader manager when light counts change.
 * fireflyStart creates the view and environment and sets RUN; the first RUN frame runs initalize
 * and later frames draw. destroy clears the static state so the next fireflyStart begins from
 * nothing.
 */
package Extensions;

import OpenGL.GLRenderer;

import Runtime.MMFRuntime;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.environment.BaseLight;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.environment.SpotLight;
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.OrientedBoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.ObjectMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mgsx.gltf.loaders.glb.GLBLoader;
import net.mgsx.gltf.loaders.gltf.GLTFLoader;
import net.mgsx.gltf.scene3d.attributes.FogAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;
import net.mgsx.gltf.scene3d.lights.PointLightEx;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.scene.SceneSkybox;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/**
 * The listener object is created by fireflyStart and reached through the static instance field.
 * Nearly all scene data is static, so callers can queue work before the GL context or the listener
 * exists.
 */
public class FireflyEngine implements ApplicationListener {

	public SpriteBatch batch;
	public ShaderProgram shader;
	private BitmapFont font;
	/**
	 * Shared camera. initalize creates it, createCamera replaces it, and updateSceneManager passes
	 * whatever is here to each new scene manager.
	 */
	public static PerspectiveCamera cam;

	/**
	 * Set by addMaterialToCache and cleared by loadMaterialTextures, so material pixmaps are
	 * uploaded on the next drawing frame.
	 */
	public static boolean recompileTextures;
	/**
	 * Running counter that gives each cached mat a short id. It is reset only by destroy, and
	 * after 32767 increments the short wraps to a negative value.
	 */
	public static short materialsLength = 0;

	/**
	 * Lights registered through addLight or scanSceneLights, keyed by a caller value or a
	 * generateFixedValue key. An entry whose created flag is false is added to the environment
	 * later by loadLights.
	 */
	public static HashMap<Integer, LightEntry> sceneLights = new HashMap<>();
	/**
	 * Raised whenever a light count changes. render then rebuilds the scene manager so the PBR
	 * shaders are compiled for the new counts.
	 */
	private static boolean needShaderUpdate = false;

	public static Environment environment;
	private static SceneManager sceneManager;
	/**
	 * Drawable objects keyed by the id stored in ints[1] of their loadedFile. The keys stay equal
	 * to those of loadedFiles until removeInstance drops both.
	 */
	public static HashMap<Integer, instance> instances = new HashMap<Integer, instance>();
	private ShapeRenderer shapeRenderer;
	/**
	 * Pixmaps with top-left screen coordinates. loadTextures uploads them, and they are drawn only
	 * when externalCompose is false.
	 */
	public static HashMap<Integer, preloadedTexture> textures = new HashMap<Integer, preloadedTexture>();
	/**
	 * Pending and already loaded model requests. Entries stay after loading, and loadInstances
	 * does work only for keys that instances does not hold yet.
	 */
	public static final Map<Integer, loadedFile> loadedFiles = new ConcurrentHashMap<>();

	/**
	 * Material sets keyed by caller id. setMaterial indexes the array by material slot.
	 */
	public static HashMap<Integer, mat[]> cachedMaterials = new HashMap<Integer, mat[]>();
	private static Cubemap environmentCubemap;
	private static SceneSkybox sceneSkybox;
	/**
	 * The skybox that makeSkybox(true) replaced, kept so that makeSkybox(false) can put it back.
	 */
	public static SceneSkybox tempSkybox;
	/**
	 * Queue of "id|||animationName" strings, applied and emptied at the start of each drawing
	 * frame.
	 */
	public static ArrayList<String> animationChanger = new ArrayList<String>();
	/**
	 * Queue of "id|||code|||value" strings, each passed to changeAnimationProperties and then
	 * removed.
	 */
	public static ArrayList<String> animationPropsChanger = new ArrayList<String>();
	public static State state = State.STOPPED;
	private static Color backgroundColor;
	public static Color fogColor;
	public static float fogStartDistance;
	public static float fogEndDistance;

	/**
	 * Per-type light counts that size the shader configs in updateSceneManager. Every add or
	 * remove path adjusts them, and updateSceneManager clamps them at zero.
	 */
	public static int lightsDir = 0;
	public static int lightsPoi = 0;
	public static int lightsSpo = 0;
	public static boolean created = false;
	public static boolean update = true;
	public static boolean initalized = false;

	/**
	 * Last key handed out by generateFixedValue. destroy does not reset it, so keys keep growing
	 * across restarts.
	 */
	public static int fixedValue;
	/**
	 * Set by createCubemap. The next drawing frame builds the cubemap and SceneSkybox from the
	 * face pixmaps and clears the flag.
	 */
	public static boolean makeSkybox = false;
	public static boolean visibleSkybox = false;
	/**
	 * True after fireflyStart. render then only pushes the pixels to GLRenderer and skips drawing
	 * the framebuffer, textures and text to the screen.
	 */
	public static boolean externalCompose = true;
	/**
	 * Skybox face pixmaps owned here. removeSkybox and destroy dispose them and set them to null.
	 */
	public static Pixmap Top, Bottom, Left, Right, Front, Back;

	/**
	 * render draws only in RUN. STOPPED and REMOVED frames do nothing at all, not even
	 * initialization.
	 */
	public static enum State {
		RUN, STOPPED, REMOVED
	}

	public static enum LightType {
		Point, Spot, Directional;

		private static final LightType[] values = LightType.values();

		/**
		 * The id indexes declaration order, so 0 is Point. An id outside the range throws
		 * ArrayIndexOutOfBoundsException, and the same holds for every getById here with its own
		 * enum's length.
		 */
		public static LightType getById(int id) {
			return values[id];
		}
	}

	/**
	 * loadInstances builds Cube, Sphere, Capsule, Cone, Cylinder and CustomMesh. Any other value
	 * leaves nothing built, and its request is dropped from loadedFiles.
	 */
	public static enum PrimitiveType {
		Cube, Sphere, Arrow, Plane, Tube, Cylinder, Cone, Capsule, CustomMesh;

		private static final PrimitiveType[] values = PrimitiveType.values();

		public static PrimitiveType getById(int id) {
			return values[id];
		}
	}

	/**
	 * setMaterial adds textures only for Solid, Solid_2_Layers, Sphere_Map, Reflection_2_Layers
	 * and Normal_Map_Solid. Every other type gets only its colours and shininess.
	 */
	public static enum materialType {
		Solid,
		Solid_2_Layers, Light_Map, Light_Map_Add, Light_Map_M2, Light_Map_M4, Light_Map_Lighting, Light_Map_Lighting_M2, Light_Map_Lighting_M4, Detail_Map, Sphere_Map, Reflection_2_Layers,
		Transparent_Add, Transparent_Alpha, Transparent_Alpha_Ref, Transparent_Vertex_Alpha, Transparent_Reflection_2_Layers,
		Normal_Map_Solid, Normal_Map_Transparent_Add, Normal_Map_Transparent_Vertex_Alpha,
		Parallax_Map_Solid, Parallax_Map_Transparent_Add, Parallax_Map_Transparent_Vertex_Alpha, One_Texture_Blend;

		private static final materialType[] values = materialType.values();

		public static materialType getById(int id) {
			return values[id];
		}
	}

	/**
	 * loadMaterialTextures uses the mapped filter for both minification and magnification.
	 * Trilinear maps to MipMapLinearNearest.
	 */
	public static enum linearFilter {
		Bilinear(Texture.TextureFilter.Linear), Trilinear(Texture.TextureFilter.MipMapLinearNearest), Neither(Texture.TextureFilter.Nearest);

		private Texture.TextureFilter filter;

		private linearFilter(Texture.TextureFilter textureFilter) {
			filter = textureFilter;
		}

		public Texture.TextureFilter getTextureFilter() {
			return this.filter;
		}

		private static final linearFilter[] values = linearFilter.values();

		public static linearFilter getById(int id) {
			return values[id];
		}
	}

	/**
	 * Three clamp modes map to ClampToEdge.
	 */
	public static enum textureWrap {
		Repeat(Texture.TextureWrap.Repeat), Clamp(Texture.TextureWrap.ClampToEdge), Clamp_to_edge(Texture.TextureWrap.ClampToEdge), Clamp_to_border(Texture.TextureWrap.ClampToEdge), Mirror(Texture.TextureWrap.MirroredRepeat);

		private Texture.TextureWrap wrap;

		private textureWrap(Texture.TextureWrap textureWrap) {
			wrap = textureWrap;
		}

		public Texture.TextureWrap getTextureWrap() {
			return this.wrap;
		}

		private static final textureWrap[] values = textureWrap.values();

		public static textureWrap getById(int id) {
			return values[id];
		}
	}

	/**
	 * Id n names a 2^n by 2^n size, so id 10 is _1024x1024.
	 */
	public static enum textureSize {
		_1x1, _2x2, _4x4, _8x8, _16x16, _32x32, _64x64, _128x128, _256x256, _512x512, _1024x1024, _2048x2048;

		private static final textureSize[] values = textureSize.values();

		public static textureSize getById(int id) {
			return values[id];
		}
	}

	public static enum vertexShaderCompileTarger {
		_1_1, _2_0, _2_0_a, _3_0;

		private static final vertexShaderCompileTarger[] values = vertexShaderCompileTarger.values();

		public static vertexShaderCompileTarger getById(int id) {
			return values[id];
		}
	}

	public static enum pixelShaderCompileTarger {
		_1_1, _1_2, _1_3, _1_4, _2_0, _2_0_a, _2_0_b, _3_0;

		private static final pixelShaderCompileTarger[] values = pixelShaderCompileTarger.values();

		public static pixelShaderCompileTarger getById(int id) {
			return values[id];
		}
	}

	public static enum vertexColourMaterial {
		None, Diffuse, Ambient, DiffuseAndAmbient, Emissive, Specular;

		private static final vertexColourMaterial[] values = vertexColourMaterial.values();

		public static vertexColourMaterial getById(int id) {
			return values[id];
		}
	}

	public static enum antiAliasing {
		Off, Simple, Quality, LineSmoth, SimpleAndLineSmooth, QualityAndLineSmooth, PointSmooth, SimpleAndPointSmooth, QualityAndPointSmooth, FullBasic, AlphaToCoverage;

		private static final antiAliasing[] values = antiAliasing.values();

		public static antiAliasing getById(int id) {
			return values[id];
		}
	}

	public static enum zBuffer {
		Off, LessEqual, Equal, Less, NotEnough, GreaterEqual, Greater, Always;

		private static final zBuffer[] values = zBuffer.values();

		public static zBuffer getById(int id) {
			return values[id];
		}
	}

	/**
	 * The counter is incremented before it is returned, so from the starting 0 the keys are 1, 2,
	 * 3 and so on.
	 */
	public static int generateFixedValue() {
		fixedValue++;
		return fixedValue;
	}

	/**
	 * Makes a new light of the matched class and copies colour, position or direction, intensity
	 * and spot angles. A subclass passes the test of its base class, so its clone is that base
	 * class. Any other light gives null, which copyLightsFrom logs and skips.
	 */
	private BaseLight cloneLight(BaseLight originalLight) {
		if (originalLight instanceof PointLight) {
			PointLight original = (PointLight) originalLight;
			PointLight clone = new PointLight();
			clone.set(original.color, original.position, original.intensity);
			return clone;
		} else if (originalLight instanceof DirectionalLight) {
			DirectionalLight original = (DirectionalLight) originalLight;
			DirectionalLight clone = new DirectionalLight();
			clone.set(original.color, original.direction);
			return clone;
		} else if (originalLight instanceof SpotLight) {
			SpotLight original = (SpotLight) originalLight;
			SpotLight clone = new SpotLight();
			clone.set(original.color, original.position, original.direction, original.intensity, original.cutoffAngle, original.exponent);
			return clone;
		}
		return null;
	}

	/**
	 * Codes the light as 0 point, 1 directional or 2 spot, the same codes LightEntry.type and the
	 * counter switches use. The matching counter is raised even when the environment does not
	 * exist yet. In that case the entry waits with created false until loadLights adds it, and
	 * loadLights then raises needShaderUpdate.
	 */
	public static void addLight(BaseLight light, int fixedValue) {
		int type;
		if (light instanceof PointLight) {
			type = 0;
			lightsPoi++;
			Log.e("LIGHT", "Added PointLight, total: " + lightsPoi);
		} else if (light instanceof DirectionalLight) {
			type = 1;
			lightsDir++;
			Log.e("LIGHT", "Added DirectionalLight, total: " + lightsDir);
		} else if (light instanceof SpotLight) {
			type = 2;
			lightsSpo++;
			Log.e("LIGHT", "Added SpotLight, total: " + lightsSpo);
		} else {
			Log.e("LIGHT", "Unsupported light type");
			return;
		}

		LightEntry entry = new LightEntry(light, type);
		sceneLights.put(fixedValue, entry);

		if (environment != null) {
			environment.add(light);
			entry.created = true;
			needShaderUpdate = true;
			Log.e("LIGHT", "Light added to environment");
		} else {
			Log.e("LIGHT", "Environment is null, light will be added later");
		}
	}

	/**
	 * The typed overloads all forward to the BaseLight version, so every light type shares its
	 * counting and registration.
	 */
	public static void addLight(PointLight light, int fixedValue) {
		addLight((BaseLight) light, fixedValue);
	}

	public static void addLight(DirectionalLight light, int fixedValue) {
		addLight((BaseLight) light, fixedValue);
	}

	public static void addLight(SpotLight light, int fixedValue) {
		addLight((BaseLight) light, fixedValue);
	}

	public static void addLight(PointLightEx light, int fixedValue) {
		addLight((BaseLight) light, fixedValue);
	}

	public static void addLight(DirectionalLightEx light, int fixedValue) {
		addLight((BaseLight) light, fixedValue);
	}

	/**
	 * An unknown key does nothing. A known key needs a non-null environment, lowers the counter
	 * for the entry's type and asks for a shader rebuild.
	 */
	public static void removeLights(int fixedValue) {
		if (sceneLights.containsKey(fixedValue)) {
			LightEntry entry = sceneLights.get(fixedValue);
			environment.remove(entry.light);

			switch (entry.type) {
				case 0:
					lightsPoi--;
					break;
				case 1:
					lightsDir--;
					break;
				case 2:
					lightsSpo--;
					break;
			}

			sceneLights.remove(fixedValue);
			needShaderUpdate = true;
		}
	}

	/**
	 * Cap on instance matrices per mesh. It fixes the size of each mesh's float buffer and GL
	 * buffer.
	 */
	private final int maxInstances = 4096;
	/**
	 * Per-mesh direct buffers and GL buffer names made by initializeMeshInstancing. dispose
	 * deletes the GL buffers.
	 */
	private final Map<Mesh, FloatBuffer> meshBuffers = new HashMap<>();
	private final Map<Mesh, Integer> meshVBOs = new HashMap<>();
	private final Set<Mesh> initializedMeshes = new HashSet<>();
	/**
	 * Scratch matrix reused by every processNodeForInstancing call, including the recursive ones.
	 */
	private final Matrix4 tempMatrix = new Matrix4();
	/**
	 * Cleared and refilled each frame: material, then mesh, then the world matrices of every
	 * visible copy that uses that pair.
	 */
	private final Map<Material, Map<Mesh, Array<Matrix4>>> materialBuckets = new HashMap<>();
	private int visibleCount; // instance visible count
	private float time;

	/**
	 * Runs once per mesh. It turns on instancing with four vec4 generic attributes that together
	 * form the i_worldTrans matrix, one per column index 0 to 3. It then allocates the GL buffer
	 * and client buffer that render fills each frame.
	 */
	private void initializeMeshInstancing(Mesh mesh) {
		if (initializedMeshes.contains(mesh)) return;

		if (!mesh.isInstanced()) {
			mesh.enableInstancedRendering(
				true,
				maxInstances,
				new VertexAttribute(VertexAttributes.Usage.Generic, 4, "i_worldTrans", 0),
				new VertexAttribute(VertexAttributes.Usage.Generic, 4, "i_worldTrans", 1),
				new VertexAttribute(VertexAttributes.Usage.Generic, 4, "i_worldTrans", 2),
				new VertexAttribute(VertexAttributes.Usage.Generic, 4, "i_worldTrans", 3)
			);
		}

		// One GL buffer name per mesh; its id is stored so that render and dispose can find it.
		IntBuffer vboHandles = BufferUtils.newIntBuffer(1);
		Gdx.gl30.glGenBuffers(1, vboHandles);
		int vboId = vboHandles.get(0);
		meshVBOs.put(mesh, vboId);

		int FLOATS_PER_MATRIX = 16;
		// 16 floats of 4 bytes give a 64-byte stride, so 4096 instances need 262144 bytes, which
		// is 65536 floats.
		int instanceStride = FLOATS_PER_MATRIX * 4;
		int bufferSize = maxInstances * instanceStride;
		// A direct buffer in native order, because GL reads it straight from memory when
		// glBufferSubData is called.
		FloatBuffer buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
		meshBuffers.put(mesh, buffer);

		Gdx.gl30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vboId);
		// Storage is reserved with no data. render later overwrites the used prefix with
		// glBufferSubData.
		Gdx.gl30.glBufferData(GL30.GL_ARRAY_BUFFER, bufferSize, null, GL30.GL_DYNAMIC_DRAW);
		Gdx.gl30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);

		initializedMeshes.add(mesh);
	}

	/**
	 * Walks a node tree and files one world matrix per node part under its material and mesh,
	 * creating the inner maps when first needed. render calls it once per visible copy, so N
	 * visible copies put N matrices on each mesh.
	 */
	private void processNodeForInstancing(Node node, Matrix4 parentTransform, Material overrideMaterial) {
		// Instance matrix = parent transform × the node's global transform. The global transform
		// already holds the node's parents, so children get the same parent transform.
		tempMatrix.set(parentTransform).mul(node.globalTransform);
		for (NodePart part : node.parts) {
			Mesh mesh = part.meshPart.mesh;
			initializeMeshInstancing(mesh);
			Material materialToUse = overrideMaterial != null ? overrideMaterial : part.material;
			// A part without material gets an empty one, so the bucket key is never null.
			if (materialToUse == null) materialToUse = new Material();
			Map<Mesh, Array<Matrix4>> meshToMatrices = materialBuckets.get(materialToUse);
			if (meshToMatrices == null) {
				meshToMatrices = new HashMap<>();
				materialBuckets.put(materialToUse, meshToMatrices);
			}
			Array<Matrix4> matrices = meshToMatrices.get(mesh);
			if (matrices == null) {
				matrices = new Array<Matrix4>(false, 16);
				meshToMatrices.put(mesh, matrices);
			}
			// Copied because tempMatrix is overwritten by the next part's node and by the
			// recursive calls below.
			Matrix4 instanceMatrix = tempMatrix.cpy();
			matrices.add(instanceMatrix);
		}
		for (Node child : node.getChildren()) {
			processNodeForInstancing(child, parentTransform, overrideMaterial);
		}
	}

	/**
	 * Builds a new PBR material from cached slot [material] of set mat and merges it into material
	 * index of the entity's Scene. The entity must have been loaded as animated, because only
	 * those instances hold a scene. The set id must be in cachedMaterials. All four colours are
	 * forced to alpha 1.
	 */
	public static void setMaterial(int entity, int index, int mat, int material) {
		mat cached = cachedMaterials.get(mat)[material];

		Material pbrMaterial = new Material();
		pbrMaterial.set(PBRColorAttribute.createAmbient(new com.badlogic.gdx.graphics.Color(cached.ambientColour.red(), cached.ambientColour.green(), cached.ambientColour.blue(), 1)));
		pbrMaterial.set(PBRColorAttribute.createDiffuse(new com.badlogic.gdx.graphics.Color(cached.diffuseColour.red(), cached.diffuseColour.green(), cached.diffuseColour.blue(), 1)));
		pbrMaterial.set(PBRColorAttribute.createSpecular(new com.badlogic.gdx.graphics.Color(cached.specularColor.red(), cached.specularColor.green(), cached.specularColor.blue(), 1)));
		pbrMaterial.set(PBRColorAttribute.createEmissive(new com.badlogic.gdx.graphics.Color(cached.emissiveColour.red(), cached.emissiveColour.green(), cached.emissiveColour.blue(), 1)));
		// Only five types attach textures. Their textures come from loadMaterialTextures, so they
		// are present only after a frame has uploaded that set.
		switch (cached.type) {
			case Solid:
				pbrMaterial.set(PBRTextureAttribute.createBaseColorTexture(cached._1stTexture));
				break;

			case Solid_2_Layers:
				// For two layers, the second layer becomes the base colour.
				pbrMaterial.set(PBRTextureAttribute.createBaseColorTexture(cached._2ndTexture));
				break;

			case Light_Map:
				break;

			case Light_Map_Add:
				break;

			case Light_Map_M2:
				break;

			case Light_Map_M4:
				break;

			case Light_Map_Lighting:
				break;

			case Light_Map_Lighting_M2:
				break;

			case Light_Map_Lighting_M4:
				break;

			case Detail_Map:
				break;

			case Sphere_Map:
				pbrMaterial.set(PBRTextureAttribute.createBaseColorTexture(cached._1stTexture));
				break;

			case Reflection_2_Layers:
				// The first layer feeds metallic-roughness and the second the base colour.
				pbrMaterial.set(PBRTextureAttribute.createMetallicRoughnessTexture(cached._1stTexture));
				pbrMaterial.set(PBRTextureAttribute.createBaseColorTexture(cached._2ndTexture));
				break;

			case Transparent_Add:
				break;

			case Transparent_Alpha:
				break;

			case Transparent_Alpha_Ref:
				break;

			case Transparent_Vertex_Alpha:
				break;

			case Transparent_Reflection_2_Layers:
				break;

			case Normal_Map_Solid:
				pbrMaterial.set(PBRTextureAttribute.createBaseColorTexture(cached._1stTexture));
				pbrMaterial.set(PBRTextureAttribute.createNormalTexture(cached._2ndTexture));
				pbrMaterial.set(PBRFloatAttribute.createNormalScale(1f));
				break;

			case Normal_Map_Transparent_Add:
				break;

			case Normal_Map_Transparent_Vertex_Alpha:
				break;

			case Parallax_Map_Solid:
				break;

			case Parallax_Map_Transparent_Add:
				break;

			case Parallax_Map_Transparent_Vertex_Alpha:
				break;

			case One_Texture_Blend:
				break;

			default:
				break;
		}

		// The percentage value is passed to the shininess attribute unchanged.
		pbrMaterial.set(PBRFloatAttribute.createShininess(cached.shininessPercentage));

		// Attributes of a type already on the target material are replaced, and the others are
		// kept.
		instances.get(entity).scene.modelInstance.materials.get(index).set(pbrMaterial);
	}

	/**
	 * Turns X, Y, Z angles in degrees into a unit quaternion built from half-angle sines and
	 * cosines. For example, (90, 0, 0) gives half-angle 45°, so w = x ≈ 0.7071 and y = z = 0, a
	 * 90° turn about X. (0, 90, 0) likewise gives w = y ≈ 0.7071, a turn about Y.
	 */
	public static Quaternion getFromEuler(float eulerX, float eulerY, float eulerZ) {
		final float halfZ = eulerZ * MathUtils.degreesToRadians * 0.5f;
		final float sinZ = MathUtils.sin(halfZ);
		final float cosZ = MathUtils.cos(halfZ);
		final float halfY = eulerY * MathUtils.degreesToRadians * 0.5f;
		final float sinY = MathUtils.sin(halfY);
		final float cosY = MathUtils.cos(halfY);
		final float halfX = eulerX * MathUtils.degreesToRadians * 0.5f;
		final float sinX = MathUtils.sin(halfX);
		final float cosX = MathUtils.cos(halfX);
		final float cosY_cosZ = cosY * cosZ;
		final float sinY_sinZ = sinY * sinZ;
		final float cosY_sinZ = cosY * sinZ;
		final float sinY_cosZ = sinY * cosZ;

		Quaternion r = new Quaternion();
		r.w = (cosY_cosZ * cosX) - (sinY_sinZ * sinX);
		r.x = (cosY_cosZ * sinX) + (sinY_sinZ * cosX);
		r.y = (sinY_cosZ * cosX) + (cosY_sinZ * sinX);
		r.z = (cosY_sinZ * cosX) - (sinY_cosZ * sinX);

		// The product is already of unit length up to rounding, and dividing by the length removes
		// the drift. NaN or infinite angles make len NaN, which fails len > 0, so the result is
		// the identity.
		float len = (float) Math.sqrt((r.x * r.x) + (r.y * r.y) + (r.z * r.z) + (r.w * r.w));
		if (len > 0f) {
			r.x /= len;
			r.y /= len;
			r.z /= len;
			r.w /= len;
		} else {
			r.x = 0;
			r.y = 0;
			r.z = 0;
			r.w = 1;
		}

		return r;
	}

	/**
	 * Returns the key of an instance with this filename and a null transform, meaning one built
	 * from a loaded model rather than a copy, of the same kind: a Scene for an animated load, a
	 * ModelInstance otherwise. Returns -1 if there is none. If several match, HashMap order picks
	 * one.
	 */
	public int findCached(String name, boolean animated) {
		int id = -1;
		for (Map.Entry<Integer, instance> entry : instances.entrySet()) {
			if (entry.getValue().filename.equals(name)) {
				if (entry.getValue().transform == null && (animated ? entry.getValue().scene != null : entry.getValue().model != null)) {
					id = entry.getKey();
					break;
				}
			}
		}
		return id;
	}

	/**
	 * The raw resource is looked up by the part before the first dot, and the loader is chosen by
	 * the part after the last one: "a.b.glb" opens raw/a as glb. An extension not listed, a name
	 * with no resource or a failed copy gives null.
	 */
	public Scene createModel(String name, Vector3 position, Vector3 deg, Vector3 size) {
		Scene model = null;
		String[] filename = name.split("\\.");
		// Defaults used for obj, gltf and g3dm. The glb case replaces them, and both feed the
		// Euler call that sets the final transform.
		Vector3 rotationOffset = new Vector3(90, 180, 0);
		boolean[] negate = new boolean[] { false, true, true };

		try {
			Log.e("filename", name);
			// A name that is not found gives id 0, and openRawResource then throws
			// Resources.NotFoundException, which is caught as a failed copy is.
			int resId = MMFRuntime.inst.getResources()
					.getIdentifier("raw/" + filename[0], "raw", MMFRuntime.inst.getPackageName());

			InputStream inputStream = MMFRuntime.inst.getResources().openRawResource(resId);

			// The temp file is named from the stream's hash code. deleteOnExit covers the case
			// where loading throws before the explicit delete below.
			File tempFile = File.createTempFile(String.valueOf(inputStream.hashCode()), ".tmp");
			tempFile.deleteOnExit();
			// The resource-variable form closes both streams even if a read or write fails.
			try (inputStream; FileOutputStream outStream = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, bytesRead);
				}
			}
			if (tempFile != null) {
				// The loader is chosen from the last dot segment, lowercased, so "Tree.GLB" loads
				// as glb. An extension not listed leaves model null and the method returns null.
				switch (name.split("\\.")[name.split("\\.").length - 1].toLowerCase()) {
					case "obj":
						ObjLoader objLoader = new ObjLoader();
						Model obj = objLoader.loadModel(new FileHandle(tempFile));
						model = new Scene(obj);
						break;

					case "glb":
						GLBLoader loader = new GLBLoader();
						SceneAsset glbasset = loader.load(new FileHandle(tempFile));
						Scene glb = new Scene(glbasset.scene);
						model = glb;

						rotationOffset = new Vector3(-90, 180, 180);
						negate = new boolean[] { true, true, false };
						break;

					case "gltf":
						GLTFLoader gltfLoader = new GLTFLoader();
						SceneAsset asset = gltfLoader.load(new FileHandle(tempFile));
						Scene gltf = new Scene(asset.scene);
						model = gltf;
						break;

					case "g3dm":
						G3dModelLoader g3dLoader = new G3dModelLoader(new JsonReader());
						Model g3dm = g3dLoader.loadModel(new FileHandle(tempFile));
						model = new Scene(g3dm);
						break;
				}

				// Removed once the loader has read it. A loader exception is not caught here and
				// propagates to loadInstances.
				tempFile.delete();
			}
		} catch (IOException | Resources.NotFoundException e) {
			e.printStackTrace();
		}
		if (model == null) return null;

		model.modelInstance.transform.translate(position);
		model.modelInstance.transform.scale(size.x, size.y, size.z);
		// This set() replaces the whole matrix, so it decides the final transform, with the given
		// scale. Y and Z are swapped for position, and the rotation slots take deg.x, deg.z, deg.y
		// plus the offset, negated where the flag is true. With deg = (0,0,0), an obj gives
		// getFromEuler(90, 0, -180) and a glb gives getFromEuler(90, -180, 180).
		model.modelInstance.transform.set(new Vector3(position.x, position.z, position.y), getFromEuler((negate[0] ? (0 - (deg.x + rotationOffset.x)) : (deg.x + rotationOffset.x)), (negate[1] ? (0 - (deg.z + rotationOffset.z)) : (deg.z + rotationOffset.z)), (negate[2] ? (0 - (deg.y + rotationOffset.y)) : (deg.y + rotationOffset.y))), size);
		return model;
	}

	/**
	 * Restores the earlier skybox before disposing, then drops the disposed skybox and face
	 * Pixmaps so they are not shown or disposed again.
	 */
	public static void removeSkybox() {
		makeSkybox(false);
		if (sceneSkybox != null) sceneSkybox.dispose();
		sceneSkybox = null;
		if (Top != null) Top.dispose();
		if (Bottom != null) Bottom.dispose();
		if (Left != null) Left.dispose();
		if (Right != null) Right.dispose();
		if (Front != null) Front.dispose();
		if (Back != null) Back.dispose();
		Top = Bottom = Left = Right = Front = Back = null;
	}

	/**
	 * true acts only once render has built sceneSkybox, saving the skybox it replaces for restore.
	 * false restores that one while sceneSkybox is shown. Needs sceneManager.
	 */
	public static void makeSkybox(boolean draw) {
		if (draw && sceneSkybox != null) {
			if (!visibleSkybox) tempSkybox = sceneManager.getSkyBox();
			sceneManager.setSkyBox(sceneSkybox);
			visibleSkybox = true;
		} else if (!draw && visibleSkybox) {
			sceneManager.setSkyBox(tempSkybox);
			visibleSkybox = false;
		}
	}

	/**
	 * Replaces any entry under the same id. The texture is made on the next drawing frame, and it
	 * appears on screen only when externalCompose is false.
	 */
	public static void createTexture(Pixmap pixmap, int id, Vector2 pos) {
		textures.put(id, new preloadedTexture(pixmap, pos));
	}

	/**
	 * Only stores the faces and sets the flag, because the cubemap must be built on the GL thread.
	 * makeSkybox(true) has an effect only after that frame.
	 */
	public static void createCubemap(Pixmap top, Pixmap bottom, Pixmap left, Pixmap right, Pixmap front, Pixmap back) {
		Top = top;
		Bottom = bottom;
		Left = left;
		Right = right;
		Front = front;
		Back = back;
		makeSkybox = true;
	}

	/**
	 * Gives the slots consecutive ids from materialsLength. Two sets of 3 and then 2 slots get ids
	 * 0 to 2 and then 3 to 4. A set under an existing key replaces the old array.
	 */
	public static void addMaterialToCache(mat[] materials, int id) {
		for (int i = 0; i < materials.length; i++) {
			materials[i].id = materialsLength;
			materialsLength++;
		}

		cachedMaterials.put(id, materials);
		recompileTextures = true;
	}

	/**
	 * Layout, as read by loadInstances: ints[0] is the PrimitiveType, ints[1] the instance id,
	 * ints[2] == 1 means visible, and ints[3] and ints[4] are divisions. floats 0–2 are position,
	 * 3–5 rotation in degrees, 6–8 scale, 9 cube size, 10 sphere size, 11 capsule diameter or cone
	 * radius, 12 cone height, 13 capsule or cylinder height and 14 cylinder radius.
	 */
	public static void addModelToLoad(String model, float[] pos, int[] matrix, boolean isAnimated) {
		loadedFiles.put(matrix[1], new loadedFile(model, matrix, pos, isAnimated));
	}

	public static void removeCachedMaterial(int id) {
		if (cachedMaterials.containsKey(id)) cachedMaterials.remove(id);
	}

	/**
	 * Swaps Y and Z of position and look-at, and turns up into (x, −z, y), the same axis swap used
	 * for models. The viewport width is windowWidth × (width − 0.5), so width 1.5 with an
	 * 800-pixel window gives 800. sceneManager must already exist, so this works only after
	 * initalize.
	 */
	public static void createCamera(Vector3 pos, Vector3 pitchYawRoll, Vector3 lookAt, Vector3 upAxis, float fieldOfView, float width, float smallNumber, float bigNumber, int windowWidth, int windowHeight) {
		cam = new PerspectiveCamera(fieldOfView, windowWidth * (width - 0.5f), windowHeight);
		cam.position.set(new Vector3(pos.x, pos.z, pos.y));
		cam.up.set(new Vector3(upAxis.x, -upAxis.z, upAxis.y));
		cam.lookAt(lookAt.x, lookAt.z, lookAt.y);
		cam.near = smallNumber;
		cam.far = bigNumber;
		cam.update();

		sceneManager.setCamera(cam);
	}

	/**
	 * The three count helpers use instanceof on the scene's light map, so a subclass counts as its
	 * base type.
	 */
	public static int getDirectionalLightCount(Scene scene) {
		int directionalLightCount = 0;

		for (ObjectMap.Entry<Node, BaseLight> entry : scene.lights) {
			BaseLight light = entry.value;
			if (light instanceof DirectionalLight) {
				directionalLightCount++;
			}
		}

		return directionalLightCount;
	}

	public static int getPointLightCount(Scene scene) {
		int pointLightCount = 0;

		for (ObjectMap.Entry<Node, BaseLight> entry : scene.lights) {
			BaseLight light = entry.value;
			if (light instanceof PointLight) {
				pointLightCount++;
			}
		}

		return pointLightCount;
	}

	public static int getSpotLightCount(Scene scene) {
		int spotLightCount = 0;

		for (ObjectMap.Entry<Node, BaseLight> entry : scene.lights) {
			BaseLight light = entry.value;
			if (light instanceof SpotLight) {
				spotLightCount++;
			}
		}

		return spotLightCount;
	}

	/**
	 * Any exception from removeScene is ignored, so an instance without a scene is still removed.
	 * Its lights leave the environment and the counters, and the id leaves loadedFiles so
	 * loadInstances does not build it again. Copies hold their own sourceModel, so they keep
	 * drawing.
	 */
	public static void removeInstance(int id) {
		if (instances.containsKey(id)) {
			try {
				sceneManager.removeScene(instances.get(id).scene);
			} catch (Exception e) {
			}
			instances.get(id).removeAllLights();
			loadedFiles.remove(id);
			instances.remove(id);
			Log.e("wtf", "removing");
		}
	}

	public static void removeTexture(int id) {
		textures.remove(id);
	}

	/**
	 * Detaches the previous libGDX view, pauses its GL thread and drops the reference, so that
	 * fireflyStart can add a fresh view. It does nothing when no view exists.
	 */
	private static void rebuildGdxViewIfNeeded() {
		View old = (View) MMFRuntime.inst.gdx;
		if (old == null) return;

		MMFRuntime.inst.container.removeView(old);

		if (old instanceof GLSurfaceView) {
			// Pause the GL thread and queue an empty event on it
			GLSurfaceView gl = (GLSurfaceView) old;
			gl.onPause();
			gl.queueEvent(() -> {});
		}

		// drop the reference to the old view
		MMFRuntime.inst.gdx = null;
	}

	/**
	 * Only the first call, or the first after destroy, while environment is null, builds the view
	 * and environment and sets fog and ambient. Later calls only update the stored fog and
	 * background values and set RUN.
	 */
	public static void fireflyStart(Color ambient, Color fog, float fogStart, float fogEnd, Color backgroundColour, int width, int height) {
		if (environment == null) {
			environment = new Environment();

			rebuildGdxViewIfNeeded();

			// create and render call Gdx.gl30 directly, which needs a GL 3 context. 8 bits per
			// channel, including alpha, give the translucent surface an alpha channel.
			AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
			config.useImmersiveMode = true;
			config.useGL30 = true;
			config.disableAudio = true;
			config.a = 8;
			config.b = 8;
			config.g = 8;
			config.r = 8;

			// Creates a new listener. Its create runs later on the GL thread and sets the static
			// instance field.
			View gdxView = (View) MMFRuntime.inst.initializeForView(new FireflyEngine(), config);
			MMFRuntime.inst.gdx = gdxView;

			if (gdxView instanceof GLSurfaceView) {
				GLSurfaceView gl = (GLSurfaceView) gdxView;
				// A translucent surface kept above sibling views. Together with the transparent
				// clear at the end of render, the view itself shows nothing opaque.
				gl.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				gl.setZOrderOnTop(true);
				gl.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				// keep GL context across pauses
				gl.setPreserveEGLContextOnPause(true);
			}

			// Layout at the top-left corner with the given render size
			android.widget.RelativeLayout.LayoutParams lp =
					new android.widget.RelativeLayout.LayoutParams(width, height);
			lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_START);
			lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);

			// Inserted at index 0 of the container with the requested size, pinned top-left by the
			// rules above.
			MMFRuntime.inst.container.addView(gdxView, 0, lp);
			gdxView.setAlpha(1f);
			gdxView.setVisibility(View.VISIBLE);
			MMFRuntime.inst.container.setBackgroundColor(Color.TRANSPARENT);

			externalCompose = true;

			// Ambient and fog colours are forced to alpha 1. The fog equation takes fogStart,
			// fogEnd and 1.
			environment.set(new PBRColorAttribute(PBRColorAttribute.AmbientLight, new com.badlogic.gdx.graphics.Color(ambient.red(), ambient.green(), ambient.blue(), 1)),
					new PBRColorAttribute(PBRColorAttribute.Fog, new com.badlogic.gdx.graphics.Color(fog.red(), fog.green(), fog.blue(), 1)),
					new FogAttribute(FogAttribute.FogEquation).set(fogStart, fogEnd, 1));
		}
		fogColor = fog;
		fogStartDistance = fogStart;
		fogEndDistance = fogEnd;
		// render clears to this colour, so it must be non-null before the first drawing frame.
		backgroundColor = backgroundColour;
		update = true;
		state = State.RUN;
	}

	/**
	 * render skips every STOPPED frame, so no pixels are pushed until fireflyStart sets RUN again.
	 */
	public static void fireflyStop() {
		state = State.STOPPED;
	}

	/**
	 * Set in create and cleared by dispose. The static offscreen helpers go through it and do
	 * nothing or return 0 while it is null.
	 */
	public static FireflyEngine instance;

	/**
	 * Sets the GL state once per context: back-face culling, depth test with LEQUAL, full depth
	 * range and blending off.
	 */
	@Override
	public void create() {
		instance = this;
		shapeRenderer = new ShapeRenderer();
		// Globalni stav
		Gdx.gl30.glEnable(GL30.GL_CULL_FACE);
		// LEQUAL lets a fragment at exactly the stored depth pass, not only nearer ones.
		Gdx.gl30.glCullFace(GL30.GL_BACK);
		Gdx.gl30.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl30.glDepthFunc(GL20.GL_LEQUAL);
		Gdx.gl30.glDepthMask(true);
		Gdx.gl30.glClearDepthf(1f);
		Gdx.gl30.glDepthRangef(0f, 1f);
		Gdx.gl30.glDisable(GL20.GL_BLEND);

		Gdx.gl.glHint(3152, GL20.GL_NICEST);
	}

	/**
	 * Called by render on the first RUN frame, so environment already exists from fireflyStart. It
	 * builds the scene manager for the current light counts, then adds pending lights and makes
	 * the offscreen framebuffer at window size.
	 */
	public void initalize() {
		font = new BitmapFont();

		ShaderProgram.pedantic = false;

		updateSceneManager();

		sceneManager.setAmbientLight(1f);

		batch = new SpriteBatch();
		// createCamera later replaces this camera, and it relies on the scene manager built above.
		cam = new PerspectiveCamera(0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		cam.update();

		loadLights();

		// RGBA with a depth attachment. resize and ensureOffscreenSize rebuild it when the size
		// changes.
		fbo = new FrameBuffer(
				Pixmap.Format.RGBA8888,
				Gdx.graphics.getWidth(),
				Gdx.graphics.getHeight(),
				true
		);

		batch = new SpriteBatch();
		// Set last, so render draws from the next frame on.
		created = true;
		initalized = true;
	}

	/**
	 * Adds lights that are not yet in the environment from two sources: global sceneLights entries
	 * and each instance's own list, through initializeLights. Any addition asks for a shader
	 * rebuild.
	 */
	public void loadLights() {
		boolean anyLightAdded = false;

		for (LightEntry entry : sceneLights.values()) {
			// addLight counted it already.
			if (!entry.created) {
				environment.add(entry.light);
				entry.created = true;
				anyLightAdded = true;
			}
		}

		for (instance inst : instances.values()) {
			if (inst != null && !inst.lightsInitialized && !inst.lights.isEmpty()) {
				inst.initializeLights();
				anyLightAdded = true;
			}
		}

		if (anyLightAdded) needShaderUpdate = true;
	}

	/**
	 * Uploads each pixmap at most once, because an entry that already has a texture is skipped.
	 * Disposed pixmaps are skipped too.
	 */
	public void loadTextures() {
		for (preloadedTexture tex : textures.values()) {
			if (tex.texture == null && !tex.pixmap.isDisposed())
			    tex.texture = new Texture(tex.pixmap);
		}
	}

	/**
	 * Walks the material-set ids in the cache. Each pixmap is cleared after upload, so a layer is
	 * uploaded only once per recompile.
	 */
	public void loadMaterialTextures() {
		for (int i : cachedMaterials.keySet()) {
			for (int j = 0; j < cachedMaterials.get(i).length; j++) {
				if (cachedMaterials.get(i)[j]._1stPixmap != null) {
					cachedMaterials.get(i)[j]._1stTexture = new Texture(cachedMaterials.get(i)[j]._1stPixmap);
					cachedMaterials.get(i)[j]._1stTexture.setAnisotropicFilter(cachedMaterials.get(i)[j]._1stAnisotropicFilter);
					// The same filter is used for minification and magnification, and the same
					// wrap for U and V.
					cachedMaterials.get(i)[j]._1stTexture.setFilter(cachedMaterials.get(i)[j]._1stLinearFilter.getTextureFilter(), cachedMaterials.get(i)[j]._1stLinearFilter.getTextureFilter());
					cachedMaterials.get(i)[j]._1stTexture.setWrap(cachedMaterials.get(i)[j]._1stTextureWrap.getTextureWrap(), cachedMaterials.get(i)[j]._1stTextureWrap.getTextureWrap());
					cachedMaterials.get(i)[j]._1stPixmap = null;
				}
				if (cachedMaterials.get(i)[j]._2ndPixmap != null) {
					cachedMaterials.get(i)[j]._2ndTexture = new Texture(cachedMaterials.get(i)[j]._2ndPixmap);
					cachedMaterials.get(i)[j]._2ndTexture.setAnisotropicFilter(cachedMaterials.get(i)[j]._2ndAnisotropicFilter);
					cachedMaterials.get(i)[j]._2ndTexture.setFilter(cachedMaterials.get(i)[j]._2ndLinearFilter.getTextureFilter(), cachedMaterials.get(i)[j]._2ndLinearFilter.getTextureFilter());
					cachedMaterials.get(i)[j]._2ndTexture.setWrap(cachedMaterials.get(i)[j]._2ndTextureWrap.getTextureWrap(), cachedMaterials.get(i)[j]._2ndTextureWrap.getTextureWrap());
					cachedMaterials.get(i)[j]._2ndPixmap = null;
				}
				if (cachedMaterials.get(i)[j]._3rdPixmap != null) {
					cachedMaterials.get(i)[j]._3rdTexture = new Texture(cachedMaterials.get(i)[j]._3rdPixmap);
					cachedMaterials.get(i)[j]._3rdTexture.setAnisotropicFilter(cachedMaterials.get(i)[j]._3rdAnisotropicFilter);
					cachedMaterials.get(i)[j]._3rdTexture.setFilter(cachedMaterials.get(i)[j]._3rdLinearFilter.getTextureFilter(), cachedMaterials.get(i)[j]._3rdLinearFilter.getTextureFilter());
					cachedMaterials.get(i)[j]._3rdTexture.setWrap(cachedMaterials.get(i)[j]._3rdTextureWrap.getTextureWrap(), cachedMaterials.get(i)[j]._3rdTextureWrap.getTextureWrap());
					cachedMaterials.get(i)[j]._3rdPixmap = null;
				}
				if (cachedMaterials.get(i)[j]._4thPixmap != null) {
					cachedMaterials.get(i)[j]._4thTexture = new Texture(cachedMaterials.get(i)[j]._4thPixmap);
					cachedMaterials.get(i)[j]._4thTexture.setAnisotropicFilter(cachedMaterials.get(i)[j]._4thAnisotropicFilter);
					cachedMaterials.get(i)[j]._4thTexture.setFilter(cachedMaterials.get(i)[j]._4thLinearFilter.getTextureFilter(), cachedMaterials.get(i)[j]._4thLinearFilter.getTextureFilter());
					cachedMaterials.get(i)[j]._4thTexture.setWrap(cachedMaterials.get(i)[j]._4thTextureWrap.getTextureWrap(), cachedMaterials.get(i)[j]._4thTextureWrap.getTextureWrap());
					cachedMaterials.get(i)[j]._4thPixmap = null;
				}
			}
		}

		recompileTextures = false;
	}

	/**
	 * Builds instances for requests that are not built yet: primitives through ModelBuilder, and
	 * files either loaded fresh or derived from an already built instance of the same file. Each
	 * built object is registered under ints[1] with its lights.
	 */
	public void loadInstances() {
		// Entries of loadedFiles whose key instances does not hold yet are new. removeInstance
		// removes the id from both maps.
		if (!instances.keySet().containsAll(loadedFiles.keySet())) {
			// A snapshot, because entries can be removed from loadedFiles inside the loop.
			List<loadedFile> pendingFiles = new ArrayList<>(loadedFiles.values());
			for (int i = 0; i < pendingFiles.size(); i++) {
				loadedFile file = pendingFiles.get(i);
				// Already built: the entry stays in loadedFiles and is skipped.
				if (instances.containsKey(file.ints[1])) continue;
				ModelBuilder modelBuilder = new ModelBuilder();
				ModelInstance modelInstance = null;
				Matrix4 position = new Matrix4();
				Scene makeSceneInstance = null;

				// Position, rotation in degrees and scale, in the order given for addModelToLoad.
				float[] vector3f = new float[] { file.floats[0], file.floats[1], file.floats[2] };
				float[] rotation = new float[] { file.floats[3], file.floats[4], file.floats[5] };
				float[] scale = new float[] { file.floats[6], file.floats[7], file.floats[8] };

				switch (PrimitiveType.getById(file.ints[0])) {
					case Cube:
						float width = file.floats[9];
						// floats[9] is used for all three sides, with a white diffuse material.
						Model cube = modelBuilder.createBox(width, width, width, new Material(PBRColorAttribute.createDiffuse(com.badlogic.gdx.graphics.Color.WHITE)), Usage.Position | Usage.Normal | Usage.TextureCoordinates);
						modelInstance = new ModelInstance(cube);

						// Each call post-multiplies, so a vertex is turned about Z, then Y, then
						// X, then scaled and moved. Unlike CustomMesh, no axes are swapped.
						modelInstance.transform.translate(new Vector3(vector3f[0], vector3f[1], vector3f[2]));
						modelInstance.transform.scale(scale[0], scale[1], scale[2]);
						modelInstance.transform.rotate(Vector3.X, rotation[0]);
						modelInstance.transform.rotate(Vector3.Y, rotation[1]);
						modelInstance.transform.rotate(Vector3.Z, rotation[2]);
						break;

					case Sphere:
						float radius = file.floats[10];
						// floats[10] gives width, height and depth alike, with ints[3] and ints[4]
						// divisions.
						Model sphere = modelBuilder.createSphere(radius, radius, radius, file.ints[3], file.ints[4], new Material(PBRColorAttribute.createDiffuse(com.badlogic.gdx.graphics.Color.WHITE)), Usage.Position | Usage.Normal | Usage.TextureCoordinates);
						modelInstance = new ModelInstance(sphere);

						modelInstance.transform.translate(new Vector3(vector3f[0], vector3f[1], vector3f[2]));
						modelInstance.transform.scale(scale[0], scale[1], scale[2]);
						modelInstance.transform.rotate(Vector3.X, rotation[0]);
						modelInstance.transform.rotate(Vector3.Y, rotation[1]);
						modelInstance.transform.rotate(Vector3.Z, rotation[2]);
						break;

					case Capsule:
						float capsuleDiameter = file.floats[11];
						int capsuleDivisions = file.ints[3];
						// floats[11] is a diameter, so it is halved into the radius. The height is
						// floats[13].
						Model capsule = modelBuilder.createCapsule(capsuleDiameter / 2f, file.floats[13], capsuleDivisions, new Material(PBRColorAttribute.createDiffuse(com.badlogic.gdx.graphics.Color.WHITE)), Usage.Position | Usage.Normal | Usage.TextureCoordinates);
						modelInstance = new ModelInstance(capsule);

						modelInstance.transform.translate(new Vector3(vector3f[0], vector3f[1], vector3f[2]));
						modelInstance.transform.scale(scale[0], scale[1], scale[2]);
						modelInstance.transform.rotate(Vector3.X, rotation[0]);
						modelInstance.transform.rotate(Vector3.Y, rotation[1]);
						modelInstance.transform.rotate(Vector3.Z, rotation[2]);
						break;

					case Cone:
						float coneRadius = file.floats[11];
						int coneDivisions = file.ints[3];
						// floats[11] is a radius, so it is doubled: radius 0.5 gives a cone 1 wide
						// and 1 deep, floats[12] tall.
						Model cone = modelBuilder.createCone(coneRadius * 2f, file.floats[12], coneRadius * 2f, coneDivisions, new Material(PBRColorAttribute.createDiffuse(com.badlogic.gdx.graphics.Color.WHITE)), Usage.Position | Usage.Normal | Usage.TextureCoordinates);
						modelInstance = new ModelInstance(cone);

						modelInstance.transform.translate(new Vector3(vector3f[0], vector3f[1], vector3f[2]));
						modelInstance.transform.scale(scale[0], scale[1], scale[2]);
						modelInstance.transform.rotate(Vector3.X, rotation[0]);
						modelInstance.transform.rotate(Vector3.Y, rotation[1]);
						modelInstance.transform.rotate(Vector3.Z, rotation[2]);
						break;

					case Cylinder:
						float cylinderHeight = file.floats[13];
						float cylinderRadius = file.floats[14];
						int cylinderDivisions = file.ints[4];
						// Width and depth are twice floats[14], the height is floats[13], with
						// ints[4] divisions.
						Model cylinder = modelBuilder.createCylinder(cylinderRadius * 2, cylinderHeight, cylinderRadius * 2, cylinderDivisions, new Material(PBRColorAttribute.createDiffuse(com.badlogic.gdx.graphics.Color.WHITE)), Usage.Position | Usage.Normal | Usage.TextureCoordinates);
						modelInstance = new ModelInstance(cylinder);

						modelInstance.transform.translate(new Vector3(vector3f[0], vector3f[1], vector3f[2]));
						modelInstance.transform.scale(scale[0], scale[1], scale[2]);
						modelInstance.transform.rotate(Vector3.X, rotation[0]);
						modelInstance.transform.rotate(Vector3.Y, rotation[1]);
						modelInstance.transform.rotate(Vector3.Z, rotation[2]);
						break;

					case CustomMesh:
						// An already built instance of the same file and kind becomes the source.
						// A static file yields a transform-only copy, and an animated one yields a
						// new Scene over the same Model.
						int sourceId = findCached(file.file, file.isAnimated);
						if (sourceId != -1) {
							if (!file.isAnimated) {
								position.idt();
								position.translate(new Vector3(vector3f[0], vector3f[1], vector3f[2]));
								position.scale(scale[0], scale[1], scale[2]);
								Vector3 rotationOffset = new Vector3(90, 180, 0);
								boolean[] negate = new boolean[] { false, true, true };
								// The glb offsets apply as in createModel, so a copy lines up with
								// an instance built there.
								String ext = file.file.split("\\.")[file.file.split("\\.").length - 1].toLowerCase();
								switch (ext) {
									case "glb":
										rotationOffset = new Vector3(-90, 180, 180);
										negate = new boolean[] { true, true, false };
										break;
								}

								// The set replaces the matrix built above, with Y and Z swapped
								// and the same angle mapping as createModel.
								position.set(new Vector3(vector3f[0], vector3f[2], vector3f[1]), getFromEuler((negate[0] ? (0 - (rotation[0] + rotationOffset.x)) : (rotation[0] + rotationOffset.x)), (negate[1] ? (0 - (rotation[2] + rotationOffset.z)) : (rotation[2] + rotationOffset.z)), (negate[2] ? (0 - (rotation[1] + rotationOffset.y)) : (rotation[1] + rotationOffset.y))), new Vector3(scale[0], scale[1], scale[2]));
								Log.e("LIGHT", String.valueOf(instances.get(sourceId).lights.size()));
								// A transform-only copy that draws through the source instance
								// sourceId's ModelInstance. ints[2] == 1 means visible.
								instances.put(file.ints[1], new instance(position.cpy(), sourceId, file.ints[2] == 1, file.file));
								// The copy gets clones of the source's lights, so it lights
								// independently and removing it leaves the source's lights in
								// place.
								instances.get(file.ints[1]).copyLightsFrom(instances.get(sourceId));
								// The copy is registered already, so the shared registration below
								// is skipped.
								continue;
							} else {
								// A Scene of its own gives this object separate node transforms
								// and an animation controller while sharing the source's Model.
								// The source's camera and light maps are copied in.
								makeSceneInstance = new Scene(instances.get(sourceId).scene.modelInstance.model);
								makeSceneInstance.cameras.putAll(instances.get(sourceId).scene.cameras);
								makeSceneInstance.lights.putAll(instances.get(sourceId).scene.lights);
								Vector3 rotationOffset = new Vector3(90, 180, 0);
								boolean[] negate = new boolean[] { false, true, true };
								String ext = file.file.split("\\.")[file.file.split("\\.").length - 1].toLowerCase();
								switch (ext) {
									case "glb":
										rotationOffset = new Vector3(-90, 180, 180);
										negate = new boolean[] { true, true, false };
										break;
								}
								Vector3 translation = new Vector3(file.floats[0], file.floats[1], file.floats[2]);
								Vector3 rotationAngles = new Vector3(file.floats[3], file.floats[4], file.floats[5]);
								Vector3 size = new Vector3(file.floats[6], file.floats[7], file.floats[8]);
								makeSceneInstance.modelInstance.transform.translate(translation);
								makeSceneInstance.modelInstance.transform.scale(size.x, size.y, size.z);
								makeSceneInstance.modelInstance.transform.set(new Vector3(translation.x, translation.z, translation.y), getFromEuler((negate[0] ? (0 - (rotationAngles.x + rotationOffset.x)) : (rotationAngles.x + rotationOffset.x)), (negate[1] ? (0 - (rotationAngles.z + rotationOffset.z)) : (rotationAngles.z + rotationOffset.z)), (negate[2] ? (0 - (rotationAngles.y + rotationOffset.y)) : (rotationAngles.y + rotationOffset.y))), size);
								// The animated path registers makeSceneInstance only.
								modelInstance = null;
								break;
							}
						} else {
							// No source yet, so the file is loaded. For a static file only the
							// ModelInstance is kept, and the Scene wrapper is passed to
							// scanSceneLights below.
							makeSceneInstance = createModel(file.file, new Vector3(file.floats[0], file.floats[1], file.floats[2]), new Vector3(file.floats[3], file.floats[4], file.floats[5]), new Vector3(file.floats[6], file.floats[7], file.floats[8]));
							if (!file.isAnimated && makeSceneInstance != null) {
								modelInstance = makeSceneInstance.modelInstance;
							}
						}
						break;
				}

				Log.e("Loading model: ", String.valueOf(file.ints[1]));
				// Nothing was built (a shape with no case above, or a file that did not load): the
				// entry is dropped, so it is neither drawn nor tried again.
				if (file.isAnimated ? makeSceneInstance == null : modelInstance == null) {
					loadedFiles.remove(file.ints[1]);
					continue;
				}
				// For primitives, makeSceneInstance is null, so scanSceneLights returns without
				// adding lights.
				if (!instances.containsKey(file.ints[1])) if (file.isAnimated) {
					instances.put(file.ints[1], new instance(makeSceneInstance, file.ints[2] == 1, file.file));
					instances.get(file.ints[1]).scanSceneLights(makeSceneInstance);
				} else {
					instances.put(file.ints[1], new instance(modelInstance, file.ints[2] == 1, file.file));
					instances.get(file.ints[1]).scanSceneLights(makeSceneInstance);
				}
			}

			// Lights that came with this pass enter the environment now.
			if (environment != null) loadLights();
		}
	}

	public void OnUpdate() {
		update = false;
	}

	/**
	 * Parses "id|||code|||value". P pauses, R resumes, L sets loop count, T sets time and S sets
	 * speed, so "7|||S|||0.5" halves the speed of instance 7. The instance needs a scene, and L, T
	 * and S need a current animation. Unknown ids or codes still return true, null returns false,
	 * and a non-numeric number throws NumberFormatException.
	 */
	public boolean changeAnimationProperties(String parameters) {
		if (parameters != null) {
			String[] parts = parameters.split("\\|\\|\\|");
			int id = Integer.parseInt(parts[0]);
			if (instances.containsKey(id)) {
				switch (parts[1]) {
					case "P":
						instances.get(id).scene.animationController.paused = true;
						break;

					case "R":
						instances.get(id).scene.animationController.paused = false;
						break;

					case "L":
						instances.get(id).scene.animationController.current.loopCount = Integer.parseInt(parts[2]);
						break;

					case "T":
						instances.get(id).scene.animationController.current.time = Float.parseFloat(parts[2]);
						break;

					case "S":
						instances.get(id).scene.animationController.current.speed = Float.parseFloat(parts[2]);
						break;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Replaces the scene manager with one whose PBR and depth shaders are sized for the current
	 * light counts and 10 bones. The caller must set the environment, skybox and renderables
	 * again, which render does after calling it.
	 */
	public static void updateSceneManager() {
		// A count pushed below zero is treated as zero.
		lightsDir = Math.max(0, lightsDir);
		lightsPoi = Math.max(0, lightsPoi);
		lightsSpo = Math.max(0, lightsSpo);

		PBRShaderConfig shaderConfig = PBRShaderProvider.createDefaultConfig();
		shaderConfig.numBones = 10;
		shaderConfig.numDirectionalLights = lightsDir;
		shaderConfig.numSpotLights = lightsSpo;
		shaderConfig.numPointLights = lightsPoi;

		DepthShader.Config depthConfig = new DepthShader.Config();
		depthConfig.numBones = shaderConfig.numBones;
		depthConfig.numPointLights = lightsPoi;
		depthConfig.numSpotLights = lightsSpo;
		depthConfig.numDirectionalLights = lightsDir;
		depthConfig.defaultCullFace = GL30.GL_BACK;

		// Disposed before the new manager is built, so any reference to the old one must not be
		// used afterwards.
		if (sceneManager != null) sceneManager.dispose();

		sceneManager = new SceneManager(
				new CustomPBRShaderProvider(shaderConfig),
				new CustomPBRDepthShaderProvider(depthConfig)
		);

		sceneManager.setCamera(cam);

		Log.e("privaeee", "aaaaaaaaa");
		needShaderUpdate = false;
	}

	/**
	 * The oriented box holds the model's local bounds. Its transform is refreshed only when the
	 * instance was moved, taken from whatever draws the instance, and is then tested against the
	 * camera frustum.
	 */
	public boolean isVisible(instance val) {
		if (val.transformChanged) {
			if (val.scene != null) {
				val.orientedBoundingBox.setTransform(val.scene.modelInstance.transform);
			} else if (val.model != null) {
				val.orientedBoundingBox.setTransform(val.model.transform);
			} else {
				val.orientedBoundingBox.setTransform(val.transform);
			}
			val.transformChanged = false;
		}
		if (!cam.frustum.boundsInFrustum(val.orientedBoundingBox)) {
			return false;
		} else {
			return true;
		}
	}

	// dynamic resolution settings
	private boolean dynamicResolution = true;
	/**
	 * The scale stays between 0.5 and 1 and aims at 1/60 s frames, averaged over the last 10
	 * frames.
	 */
	private float currentResolutionScale = 1.0f;
	private float targetFrameTime = 1.0f / 60f;
	private float[] frameTimes = new float[10];
	private int frameTimeIndex = 0;
	// dynamic resolution offscreen buffer
	private FrameBuffer fbo;
	private FrameBuffer lowResFrameBuffer;
	private TextureRegion fboRegion;
	private TextureRegion lowResRegion;

	/**
	 * Writes into a 10-slot ring and averages all slots, so the first frames also average the
	 * initial zeros. Against 1/60 s, an average above 20 ms lowers the scale by 0.05 and one below
	 * about 13.3 ms raises it by 0.02. So 25 ms at scale 1.0 gives 0.95.
	 */
	private void updateDynamicResolution(float deltaTime) {
		frameTimes[frameTimeIndex] = deltaTime;
		frameTimeIndex = (frameTimeIndex + 1) % frameTimes.length;

		float avgFrameTime = 0;
		for (float frameTime : frameTimes) avgFrameTime += frameTime;
		avgFrameTime /= frameTimes.length;

		if (avgFrameTime > targetFrameTime * 1.2f) {
			// redukcia rozlisenia ak je fps nizke
			currentResolutionScale = Math.max(0.5f, currentResolutionScale - 0.05f);
		} else if (avgFrameTime < targetFrameTime * 0.8f) {
			// navysenie rozlisenia ak je fps dobre
			currentResolutionScale = Math.min(1.0f, currentResolutionScale + 0.02f);
		}
	}

	/**
	 * Colour without alpha and 16-bit depth, enough for the intermediate image that is scaled up
	 * afterwards.
	 */
	private void buildLowResFBO(int w, int h) {
		GLFrameBuffer.FrameBufferBuilder b = new GLFrameBuffer.FrameBufferBuilder(w, h);
		b.addBasicColorTextureAttachment(Pixmap.Format.RGB888);
		b.addDepthRenderBuffer(GL30.GL_DEPTH_COMPONENT16);
		lowResFrameBuffer = b.build();
	}

	/**
	 * GL handle of the offscreen colour texture, or 0 when no engine or framebuffer exists.
	 */
	public static int getOffscreenTexture() {
		return (instance != null && instance.fbo != null) ? instance.fbo.getColorBufferTexture().getTextureObjectHandle() : 0;
	}

	/**
	 * Ignores sizes of 0 or less and rebuilds only on a change. It creates GL objects, so it needs
	 * the GL context current.
	 */
	public static void ensureOffscreenSize(int w, int h) {
		if (instance == null || w <= 0 || h <= 0) return;
		if (instance.fbo == null || instance.fbo.getWidth() != w || instance.fbo.getHeight() != h) {
			instance.buildFBO(w, h);
		}
	}

	private static ByteBuffer sStage;
	private static int sStageCap = 0;

	/**
	 * volatile, so another thread reading the getters sees the last written value.
	 */
	private static volatile int sFboTexId = 0;
	private static volatile int sFboW = 0;
	private static volatile int sFboH = 0;

	public static int getFboTexId() {
		return sFboTexId;
	}

	public static int getFboW() {
		return sFboW;
	}

	public static int getFboH() {
		return sFboH;
	}

	/**
	 * Only grows: 640×480 needs 1228800 bytes, and a later smaller request keeps the larger
	 * buffer.
	 */
	private static void ensureStage(int w, int h) {
		int need = w * h * 4;
		if (sStage == null || sStageCap < need) {
			sStage = ByteBuffer.allocateDirect(need);
			sStage.order(ByteOrder.nativeOrder());
			sStageCap = need;
		}
	}

	/**
	 * Per frame: pick the target framebuffer, clear it, apply queued work, gather visible
	 * instances, upload instance matrices, draw, read the pixels back and pass them to GLRenderer.
	 */
	@Override
	public void render() {
		if (state == State.RUN && initalized) {
			float deltaTime = Gdx.graphics.getDeltaTime();
			if (dynamicResolution) updateDynamicResolution(deltaTime);

			FrameBuffer targetFBO = fbo;
			// A scale from 0.95 up to 1 renders at full size, so small dips do not switch
			// framebuffers.
			boolean useLowResFBO = dynamicResolution && currentResolutionScale < 0.95f;
			if (useLowResFBO) {
				// At scale 0.75, a 1920×1080 surface renders at 1440×810.
				int targetWidth = (int) (Gdx.graphics.getWidth() * currentResolutionScale);
				int targetHeight = (int) (Gdx.graphics.getHeight() * currentResolutionScale);
				// Every change of size disposes and rebuilds the low-resolution framebuffer.
				if (lowResFrameBuffer == null || lowResFrameBuffer.getWidth() != targetWidth || lowResFrameBuffer.getHeight() != targetHeight) {
					if (lowResFrameBuffer != null) lowResFrameBuffer.dispose();
					buildLowResFBO(targetWidth, targetHeight);
				}
				targetFBO = lowResFrameBuffer;
			}
			targetFBO.begin();
			Gdx.gl.glViewport(0, 0, targetFBO.getWidth(), targetFBO.getHeight());
			Gdx.gl30.glClearColor(backgroundColor.red(), backgroundColor.green(), backgroundColor.blue(), 1f);
			Gdx.gl30.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);
			Gdx.gl30.glEnable(GL30.GL_DEPTH_TEST);
			Gdx.gl30.glDepthMask(true);

			// The cubemap is built here because it needs the GL thread. makeSkybox(true) can show
			// it from now on.
			if (makeSkybox) {
				environmentCubemap = new Cubemap(Top, Bottom, Left, Right, Front, Back);
				sceneSkybox = new SceneSkybox(environmentCubemap);
				makeSkybox = false;
			}

			// Entries for ids that are not built are dropped. The target must be a scene instance.
			if (animationChanger.size() > 0) {
				while (animationChanger.size() > 0) {
					int id = Integer.parseInt(animationChanger.get(0).split("\\|\\|\\|")[0]);
					if (instances.containsKey(id)) {
						instances.get(id).scene.animationController.setAnimation(animationChanger.get(0).split("\\|\\|\\|")[1]);
					}
					animationChanger.remove(0);
				}
			}

			if (animationPropsChanger.size() > 0) {
				while (animationPropsChanger.size() > 0) {
					// properties: paused, loopCount, time, speed
					changeAnimationProperties(animationPropsChanger.get(0));
					animationPropsChanger.remove(0);
				}
			}

			// Reassigned every frame, because updateSceneManager creates a new manager.
			sceneManager.environment = environment;

			if (update) OnUpdate();

			// Uploads and loads run before the camera update and before gathering, so this frame
			// already draws new objects.
			loadTextures();
			if (loadedFiles.size() > 0) loadInstances();
			if (recompileTextures) loadMaterialTextures();

			cam.update();

			// The manager's own list is emptied and refilled with this frame's visible objects.
			Array<RenderableProvider> renderableProviders = sceneManager.getRenderableProviders();
			renderableProviders.clear();

			materialBuckets.clear();
			visibleCount = 0;

			// model instances already added to the render list
			Set<ModelInstance> modelInstancesInScene = new HashSet<>();

			// front-to-back sorting by distance to camera
			List<instance> sortedInstances = new ArrayList<>(instances.values());
			// The distance is taken from the translation of whatever transform draws the instance:
			// scene, model, or a copy's own matrix.
			for (instance val : sortedInstances)
				val.distanceToCamera = (val.scene != null ? val.scene.modelInstance.transform : val.model != null ? val.model.transform : val.transform).getTranslation(new Vector3()).dst(cam.position);
			sortedInstances.sort((a, b) -> Float.compare(a.distanceToCamera, b.distanceToCamera));

			for (instance val : sortedInstances) {
				// Hidden and off-frustum instances are skipped. visibleCount counts only those
				// that pass.
				if (!val.visible) continue;
				if (!isVisible(val)) continue;

				// Does nothing after an instance's first call.
				val.initializeLights();
				// A copy draws through its source's ModelInstance. That instance is added to the
				// list once however many copies are visible, and each copy adds one matrix per
				// node part to the buckets.
				if (val.modelRef != -1) {
					ModelInstance modelInstanceToUse = val.sourceModel;
					if (!modelInstancesInScene.contains(modelInstanceToUse)) {
						renderableProviders.add(modelInstanceToUse);
						modelInstancesInScene.add(modelInstanceToUse);
					}
					// Refreshes node global transforms, which processNodeForInstancing multiplies
					// by the copy's matrix.
					modelInstanceToUse.calculateTransforms();
					for (Node node : modelInstanceToUse.nodes) {
						processNodeForInstancing(node, val.transform, null);
					}
				} else if (val.scene != null) {
					renderableProviders.add(val.scene);
				} else if (val.model != null) {
					ModelInstance modelInstanceToUse = val.model;
					// A model's meshes become instanced once a copy of it was processed. After
					// that the model also goes through the buckets, using its own transform.
					boolean hasInstancedMesh = false;
					outer:
					for (Node node : modelInstanceToUse.nodes) {
						for (NodePart part : node.parts) {
							if (part.meshPart.mesh.isInstanced()) {
								hasInstancedMesh = true;
								break outer;
							}
						}
					}
					if (!hasInstancedMesh) {
						renderableProviders.add(modelInstanceToUse);
					} else {
						if (!modelInstancesInScene.contains(modelInstanceToUse)) {
							renderableProviders.add(modelInstanceToUse);
							modelInstancesInScene.add(modelInstanceToUse);
						}
						modelInstanceToUse.calculateTransforms();
						for (Node node : modelInstanceToUse.nodes) {
							processNodeForInstancing(node, modelInstanceToUse.transform, null);
						}
					}
				}
				visibleCount++;
			}

			// Rebuilt after the gathering pass, so lights added by initializeLights this frame are
			// in the new shaders. The skybox is carried over.
			if (needShaderUpdate) {
				SceneSkybox skybox = sceneManager.getSkyBox();
				updateSceneManager();
				// What this frame gave the old manager goes on to the new one.
				sceneManager.environment = environment;
				sceneManager.setSkyBox(skybox);
				sceneManager.getRenderableProviders().addAll(renderableProviders);
			}

			// For each bucket, the matrices are packed into the mesh's buffer and copied to its GL
			// buffer. Three copies give 48 floats, or 192 bytes. More than 4096 matrices for one
			// mesh in a frame make put throw BufferOverflowException.
			for (Map.Entry<Material, Map<Mesh, Array<Matrix4>>> materialEntry : materialBuckets.entrySet()) {
				for (Map.Entry<Mesh, Array<Matrix4>> meshEntry : materialEntry.getValue().entrySet()) {
					Mesh mesh = meshEntry.getKey();
					Array<Matrix4> transforms = meshEntry.getValue();
					if (transforms.size == 0) continue;
					FloatBuffer buffer = meshBuffers.get(mesh);
					Integer vboId = meshVBOs.get(mesh);
					// A mesh without buffers from initializeMeshInstancing is skipped.
					if (buffer == null || vboId == null) continue;
					buffer.clear();
					for (Matrix4 matrix : transforms) {
						buffer.put(matrix.val, 0, 16);
					}
					// flip sets the limit to the number of floats written, so setInstanceData sees
					// only this frame's matrices.
					buffer.flip();
					Gdx.gl30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vboId);
					Gdx.gl30.glBufferSubData(GL30.GL_ARRAY_BUFFER, 0, transforms.size * 16 * 4, buffer);
					Gdx.gl30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);
					mesh.setInstanceData(buffer);
				}
			}
			// Animations advance by this frame's delta before drawing.
			sceneManager.update(deltaTime);
			sceneManager.render();

			final int outW, outH;
			final ByteBuffer out;
			// The low-resolution image is stretched into the full framebuffer with linear
			// filtering, and the full size is read back.
			if (useLowResFBO) {
				targetFBO.end(); // end the low res FBO first
				fbo.begin();
				Gdx.gl.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
				batch.begin();
				Texture lowResTexture = lowResFrameBuffer.getColorBufferTexture();
				lowResTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				batch.draw(lowResTexture, 0, 0, fbo.getWidth(), fbo.getHeight(), 0, 0, 1, 1);
				batch.end();
				// read full-res FBO
				outW = fbo.getWidth();
				outH = fbo.getHeight();
				// A new direct buffer every frame, 4 bytes per pixel: 1920×1080 needs 8294400
				// bytes.
				out = ByteBuffer.allocateDirect(outW * outH * 4).order(ByteOrder.nativeOrder());
				out.position(0);
				// Pack alignment 1 keeps rows tightly packed for any width.
				Gdx.gl30.glPixelStorei(GL30.GL_PACK_ALIGNMENT, 1);
				Gdx.gl.glFlush();
				Gdx.gl30.glReadPixels(0, 0, outW, outH, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, out);
				fbo.end();
			} else {
				// read full-res FBO directly
				outW = targetFBO.getWidth();
				outH = targetFBO.getHeight();
				out = ByteBuffer.allocateDirect(outW * outH * 4).order(ByteOrder.nativeOrder());
				out.position(0);
				Gdx.gl30.glPixelStorei(GL30.GL_PACK_ALIGNMENT, 1);
				Gdx.gl.glFlush();
				Gdx.gl30.glReadPixels(0, 0, outW, outH, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, out);
				targetFBO.end();
			}

			// clear the default framebuffer to transparent
			Gdx.gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glColorMask(true, true, true, true);
			// The window's own surface is cleared to transparent, so the frame reaches the screen
			// only through GLRenderer, or through the draw below when externalCompose is false.
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			// Rows come in GL order, bottom row first.
			GLRenderer.inst.pushGdxFramePixels(outW, outH, out);

			if (!externalCompose) {
				Texture fboTexture = fbo.getColorBufferTexture();
				fboTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

				batch.begin();
				batch.draw(fboTexture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
						0, 0, 1, 1);

				for (preloadedTexture tex : textures.values()) {
					if (tex.texture != null) {
						// Coordinates count from the top: on a 1080-high display, y 100 with a
						// 64-high texture draws at 916.
						batch.draw(tex.texture, tex.coordinates.x, Gdx.graphics.getDisplayMode().height - tex.coordinates.y - tex.texture.getHeight());
					}
				}

				font.draw(batch, "FPS=" + Gdx.graphics.getFramesPerSecond(), 0, font.getLineHeight());
				font.draw(batch, "visibleCount=" + visibleCount, 50, font.getLineHeight());
				font.draw(batch, "Resolution:" + (int) (currentResolutionScale * 100) + "%", 0, font.getLineHeight() * 2);

				batch.end();
			}
		} else if (state == State.RUN) initalize();
	}

	/**
	 * Needs non-null sceneManager. Texture pixmaps and skybox faces are disposed here.
	 */
	public static void destroy() {
		update = false;
		created = false;
		// Instances are cleared without removing their lights one by one, because the environment
		// and counters are reset below.
		sceneManager.dispose();
		instances.clear();
		for (preloadedTexture tex : textures.values()) {
			if (tex.texture != null) {
				tex.texture.dispose();
			}
			tex.pixmap.dispose();
		}
		materialsLength = 0;
		textures.clear();
		cachedMaterials.clear();
		animationChanger.clear();
		animationPropsChanger.clear();
		if (sceneSkybox != null) sceneSkybox.dispose();
		if (Top != null) Top.dispose();
		if (Bottom != null) Bottom.dispose();
		if (Left != null) Left.dispose();
		if (Right != null) Right.dispose();
		if (Front != null) Front.dispose();
		if (Back != null) Back.dispose();
		Top = Bottom = Left = Right = Front = Back = null;
		if (tempSkybox != null) tempSkybox.dispose();
		if (environmentCubemap != null) environmentCubemap.dispose();
		sceneSkybox = tempSkybox = null;
		environmentCubemap = null;
		loadedFiles.clear();
		makeSkybox = false; // Reset makeSkybox flag
		visibleSkybox = false;
		// The environment and its lights go too, so the next fireflyStart builds them anew.
		if (environment != null) environment.clear();
		environment = null;
		sceneLights.clear();
		lightsDir = lightsPoi = lightsSpo = 0;
		fogColor = null;
		cam = null;
		// The next RUN frame runs initalize again.
		initalized = false;
	}

	/**
	 * Clears instance only if it still points here, then deletes the instance VBOs and the buffers,
	 * batch, font and shape renderer made in create and initalize.
	 */
	@Override
	public void dispose() {
		if (instance == this) {
			instance = null;
		}
		// Each GL buffer name is deleted through a one-element buffer.
		for (Integer vboId : meshVBOs.values()) {
			IntBuffer handles = BufferUtils.newIntBuffer(1);
			handles.put(vboId);
			handles.flip();
			Gdx.gl30.glDeleteBuffers(1, handles);
		}
		meshVBOs.clear();
		meshBuffers.clear();
		if (lowResFrameBuffer != null) lowResFrameBuffer.dispose();
		if (fbo != null) fbo.dispose();
		if (batch != null) batch.dispose();
		if (font != null) font.dispose();
		if (shapeRenderer != null) shapeRenderer.dispose();
		destroy();
	}

	/**
	 * Before initalize, batch and the framebuffer do not exist, so nothing is done.
	 */
	@Override
	public void resize(int width, int height) {
		if (initalized) {
			batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
			if (width != fbo.getWidth() || height != fbo.getHeight()) buildFBO(width, height);
		}
	}

	/**
	 * Disposes the old framebuffer first, then builds RGBA with 24-bit depth.
	 */
	private void buildFBO(int w, int h) {
		if (fbo != null) fbo.dispose();
		GLFrameBuffer.FrameBufferBuilder b = new GLFrameBuffer.FrameBufferBuilder(w, h);
		b.addBasicColorTextureAttachment(Pixmap.Format.RGBA8888);
		b.addDepthRenderBuffer(GL30.GL_DEPTH_COMPONENT24);
		fbo = b.build();
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	/**
	 * One drawable of three kinds: a copy (transform and modelRef), a static model (model) or an
	 * animated scene (scene). The first non-null of scene, model and transform decides the matrix
	 * used for culling, sorting and moves.
	 */
	public class instance {
		ModelInstance model;
		Scene scene;
		Matrix4 transform;
		OrientedBoundingBox orientedBoundingBox;
		boolean visible;
		boolean realVisible;
		/**
		 * Makes isVisible recompute the oriented box transform.
		 */
		boolean transformChanged;
		/**
		 * Anything other than −1 makes render take the copy path.
		 */
		int modelRef = -1;
		/**
		 * A copy's own reference to its source's ModelInstance, so it goes on drawing after the
		 * source is removed.
		 */
		ModelInstance sourceModel;
		String filename;
		float distanceToCamera = 0; // For front-to-back sorting
		/**
		 * Lights this instance owns: cloned by copyLightsFrom or found by scanSceneLights.
		 */
		ArrayList<LightEntry> lights = new ArrayList<LightEntry>();
		/**
		 * Once true, initializeLights does nothing.
		 */
		boolean lightsInitialized = false;

		/**
		 * modelRef must point to an instance with a non-null model, and the bounds come from that
		 * model. The lights are copied by copyLightsFrom.
		 */
		instance(Matrix4 transform, int modelRef, boolean visible, String filename) {
			this.transform = transform;
			this.modelRef = modelRef;
			this.visible = visible;
			this.sourceModel = instances.get(modelRef).model;
			BoundingBox boundingBox = new BoundingBox();
			instances.get(modelRef).model.calculateBoundingBox(boundingBox);
			this.orientedBoundingBox = new OrientedBoundingBox(boundingBox);
			this.filename = filename;
			this.realVisible = !visible;
			transformChanged = true;
		}

		/**
		 * Bounds come from the model's own space; isVisible applies the transform later.
		 */
		instance(ModelInstance model, boolean visible, String filename) {
			this.model = model;
			this.visible = visible;
			BoundingBox boundingBox = new BoundingBox();
			this.model.model.calculateBoundingBox(boundingBox);
			this.orientedBoundingBox = new OrientedBoundingBox(boundingBox);
			this.filename = filename;
			this.realVisible = !visible;
			transformChanged = true;
		}

		instance(Scene scene, boolean visible, String filename) {
			this.scene = scene;
			this.visible = visible;
			BoundingBox boundingBox = new BoundingBox();
			this.scene.modelInstance.model.calculateBoundingBox(boundingBox);
			this.orientedBoundingBox = new OrientedBoundingBox(boundingBox);
			this.filename = filename;
			this.realVisible = !visible;
			transformChanged = true;
		}

		/**
		 * Writes into the matrix that draws the instance, and marks a change only when equals
		 * reports a difference.
		 */
		public void setTransform(Matrix4 val) {
			if (this.scene != null) {
				if (!this.scene.modelInstance.transform.equals(val)) {
					this.scene.modelInstance.transform.set(val);
					transformChanged = true;
				}
			} else if (this.model != null) {
				if (!this.model.transform.equals(val)) {
					this.model.transform.set(val);
					transformChanged = true;
				}
			} else if (!transform.equals(val)) {
				transform.set(val);
				transformChanged = true;
			}
		}

		/**
		 * Rotates in local space, the matrix post-multiplied, and always marks a change.
		 */
		public void rotate(Vector3 axis, float degrees) {
			if (this.scene != null) {
				this.scene.modelInstance.transform.rotate(axis, degrees);
			} else if (this.model != null) {
				this.model.transform.rotate(axis, degrees);
			} else {
				transform.rotate(axis, degrees);
			}
			transformChanged = true;
		}

		/**
		 * Each light is registered twice: globally through addLight, which counts it and adds it
		 * to the environment when one exists, and in this list marked created. A glb with two
		 * point lights therefore raises lightsPoi by 2.
		 */
		private void scanSceneLights(Scene scene) {
			if (scene == null || scene.lights == null) {
				Log.e("LIGHT", "scanSceneLights: scene or lights are null");
				return;
			}

			Log.e("LIGHT", "Scanning scene lights, found: " + scene.lights.size);

			for (ObjectMap.Entry<Node, BaseLight> entry : scene.lights) {
				BaseLight light = entry.value;
				int type;

				if (light instanceof DirectionalLight) {
					type = 1;
					Log.e("LIGHT", "Found DirectionalLight in scene");
				} else if (light instanceof PointLight) {
					type = 0;
					Log.e("LIGHT", "Found PointLight in scene");
				} else if (light instanceof SpotLight) {
					type = 2;
					Log.e("LIGHT", "Found SpotLight in scene");
				} else {
					Log.e("LIGHT", "Found unknown light type in scene");
					continue;
				}

				addLight(light, generateFixedValue());
				LightEntry lightEntry = new LightEntry(light, type);
				lightEntry.created = true;
				lights.add(lightEntry);
			}
		}

		/**
		 * Drops this instance's own lights, then adds clones of the source's. When the environment
		 * exists they enter it now and are counted, otherwise they stay with created false.
		 */
		public void copyLightsFrom(instance sourceInstance) {
			if (sourceInstance == null || sourceInstance.lights == null || sourceInstance.lights.isEmpty()) {
				return;
			}

			Log.e("LIGHTA", "Copying " + sourceInstance.lights.size() + " lights from instance");

			removeAllLights();

			for (LightEntry entry : sourceInstance.lights) {
				if (entry.light == null) {
					Log.e("LIGHTA", "Skipping null light");
					continue;
				}

				BaseLight clonedLight = cloneLight(entry.light);
				if (clonedLight != null) {
					LightEntry newEntry = new LightEntry(clonedLight, entry.type);
					lights.add(newEntry);

					if (environment != null) {
						environment.add(clonedLight);
						newEntry.created = true;
						switch (entry.type) {
							case 0:
								lightsPoi++;
								break;
							case 1:
								lightsDir++;
								break;
							case 2:
								lightsSpo++;
								break;
						}
						needShaderUpdate = true;
					}
				} else {
					Log.e("LIGHTA", "Failed to clone light of type " + entry.type);
				}
			}

			lightsInitialized = true;
			Log.e("LIGHTA", "Successfully copied " + lights.size() + " lights");
		}

		/**
		 * Does nothing without an environment. Only entries that entered the environment lower the
		 * counters, and a non-empty list asks for a shader rebuild.
		 */
		public void removeAllLights() {
			if (environment == null) return;

			for (LightEntry entry : lights) {
				if (entry.created) {
					environment.remove(entry.light);
					switch (entry.type) {
						case 0:
							lightsPoi--;
							break;
						case 1:
							lightsDir--;
							break;
						case 2:
							lightsSpo--;
							break;
					}
				}
			}

			if (!lights.isEmpty()) {
				lights.clear();
				needShaderUpdate = true;
			}
		}

		/**
		 * Adds the entries not yet in the environment, counts them by type and marks the instance
		 * so later calls return at once.
		 */
		public void initializeLights() {
			if (environment == null || lights.isEmpty() || lightsInitialized) return;

			boolean anyLightAdded = false;
			for (LightEntry entry : lights) {
				if (!entry.created) {
					environment.add(entry.light);
					entry.created = true;
					anyLightAdded = true;

					switch (entry.type) {
						case 0:
							lightsPoi++;
							break;
						case 1:
							lightsDir++;
							break;
						case 2:
							lightsSpo++;
							break;
					}
				}
			}

			if (anyLightAdded) {
				needShaderUpdate = true;
			}

			lightsInitialized = true;
		}
	}

	/**
	 * texture stays null until loadTextures uploads the pixmap.
	 */
	public static class preloadedTexture {
		Pixmap pixmap;
		Vector2 coordinates;
		Texture texture;

		preloadedTexture(Pixmap pixmap, Vector2 coordinates) {
			this.pixmap = pixmap;
			this.coordinates = coordinates;
			this.texture = null;
		}
	}

	/**
	 * One load request. The layouts of ints and floats are given at addModelToLoad.
	 */
	public static class loadedFile {
		String file;
		int[] ints;
		float[] floats;
		boolean isAnimated;

		loadedFile(String file, int[] ints, float[] floats, boolean isAnimated) {
			this.file = file;
			this.ints = ints;
			this.floats = floats;
			this.isAnimated = isAnimated;
		}
	}

	/**
	 * One material slot. loadMaterialTextures turns the four pixmaps into textures, and
	 * setMaterial reads the colours, type, first two textures and shininess.
	 */
	public static class mat {
		String filename;
		short id;
		Color ambientColour;
		Color diffuseColour;
		Color specularColor;
		Color emissiveColour;
		textureSize _1stTextureSize;
		short _1stMipmapLevelOfDetailBias;
		short _1stAnisotropicFilter;
		Texture _1stTexture;
		short _1stTextureHandle;
		Pixmap _1stPixmap;
		boolean _1stTextureRenderTarget;
		textureWrap _1stTextureWrap;
		linearFilter _1stLinearFilter;
		textureSize _2ndTextureSize;
		short _2ndMipmapLevelOfDetailBias;
		short _2ndAnisotropicFilter;
		Texture _2ndTexture;
		short _2ndTextureHandle;
		Pixmap _2ndPixmap;
		boolean _2ndTextureRenderTarget;
		textureWrap _2ndTextureWrap;
		linearFilter _2ndLinearFilter;
		textureSize _3rdTextureSize;
		short _3rdMipmapLevelOfDetailBias;
		short _3rdAnisotropicFilter;
		Texture _3rdTexture;
		short _3rdTextureHandle;
		Pixmap _3rdPixmap;
		boolean _3rdTextureRenderTarget;
		textureWrap _3rdTextureWrap;
		linearFilter _3rdLinearFilter;
		textureSize _4thTextureSize;
		short _4thMipmapLevelOfDetailBias;
		short _4thAnisotropicFilter;
		Texture _4thTexture;
		short _4thTextureHandle;
		Pixmap _4thPixmap;
		boolean _4thTextureRenderTarget;
		textureWrap _4thTextureWrap;
		linearFilter _4thLinearFilter;
		boolean lighting;
		boolean backfaceCulling;
		boolean wireframe;
		boolean gouraudShading;
		boolean colourMaskRed;
		boolean colourMaskGreen;
		boolean colourMaskBlue;
		boolean colourMaskAlpha;
		boolean useAShader;
		String vertexShaderFile;
		String vertexShaderEntryPoint;
		vertexShaderCompileTarger vsct;
		String pixelShaderFile;
		String pixelShaderEntryPoint;
		pixelShaderCompileTarger psct;
		vertexColourMaterial vertexcol;
		float shininessPercentage;
		float typeDataOne;
		boolean fog;
		float typeDataTwo;
		antiAliasing antialias;
		boolean normalizeNormals;
		boolean pointCloud;
		float thickness;
		zBuffer zbuf;
		boolean zWrite;
		boolean frontfaceCulling;
		materialType type;
	}

	public static class LightEntry {
		BaseLight light;
		int type; // 0=point, 1=directional, 2=spot
		/**
		 * True once the light is in the environment. The remove paths lower the counters only for
		 * such entries.
		 */
		boolean created;

		LightEntry(BaseLight light, int type) {
			this.light = light;
			this.type = type;
			this.created = false;
		}
	}
}
