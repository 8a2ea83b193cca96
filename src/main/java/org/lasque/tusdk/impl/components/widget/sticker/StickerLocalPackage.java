/*
 * Holds one process-wide catalogue of bundled sticker entries in three categories. It builds the
 * catalogue once in the private constructor and serves it either as copies or as loaded sticker
 * items. Right after building, a background thread walks every entry and removes each one whose
 * image asset cannot be opened, so the catalogue can shrink shortly after startup. Every asset
 * path is the bundle name, then the folder chosen by categoryFolder from the category id, then a
 * file name taken from the entry. loadStickerItem looks an entry up by category id and sticker id,
 * may verify the asset's digest, then decodes the bitmap into a StickerItem. The synchronized
 * readers and the background removals share the instance's monitor.
 */
package org.lasque.tusdk.impl.components.widget.sticker;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.utils.FileHelper;
import org.lasque.tusdk.core.utils.SdkValid;

/**
 * 本地贴纸资源包
 */
public class StickerLocalPackage
{
	/** 共享实例 */
	public final static StickerLocalPackage shared = new StickerLocalPackage();
	
	/** 贴纸资源包文件名称 */
	private final static String dynamicStickerFileName = "TuSDKStickers.bundle";
	
	/** 贴纸分类列表 */
	private List<StickerCategory> categories;
	/** 贴纸分类列表拷贝 */
	public synchronized List<StickerCategory> getCategories()
	{
		// Callers get a new list, so adding to or removing from the returned list never changes
		// the shared catalogue. Each element comes from the category's own copy().
		if (categories != null) 
		{
			// The list is presized to the category count, and the loop keeps the shared list's
			// order.
			List<StickerCategory> clone = new ArrayList<StickerCategory>(categories.size());
			for (StickerCategory category : categories) 
			{
				// How much of a category copy() duplicates, and whether its entries are shared, is
				// decided by StickerCategory, not here.
				clone.add(category.copy());
			}
			return clone;
		}
		// This is returned only when the field is null, so callers must handle a null result as
		// well as an empty list.
		return null;
	}
	
	/** 默认贴纸分类Id */
    private final static long StickerCategoryIdGroup = 1;
    /** 心情贴纸分类Id */
    private final static long StickerCategoryIdMood = 2;
    /** 水印贴纸分类Id */
    private final static long StickerCategoryIdWatermark = 3;

	
	/**
	 * The constructor is private, so the only instance is shared, created when the class is
	 * initialised. All the appends below run once, and the cleanup thread is started once.
	 */
	private StickerLocalPackage()
	{
		// Each category is added to the list before its entries are appended, so the list holds
		// the category object itself and the later appends land in it directly.
		this.categories = new ArrayList<StickerCategory>();
		
		// The first category has id 1, which categoryFolder maps to the "sticker" folder. Its
		// entries pass 100, 100 and a stored digest string to StickerData.create.
		StickerCategory category = new StickerCategory(StickerCategoryIdGroup, TuSdkContext.getString("lsq_sticker_cate_default"));
		categories.add(category);
		category.append(StickerData.create(1, StickerCategoryIdGroup, "lsq_sticker_image_001_thumb", "lsq_sticker_image_001", 100, 100,"a159c11359de374e4734a44ff3d14856"));
		category.append(StickerData.create(2, StickerCategoryIdGroup, "lsq_sticker_image_002_thumb", "lsq_sticker_image_002", 100, 100,"9dc9b48b39afa405fe2137f9d0e38134"));
		category.append(StickerData.create(3, StickerCategoryIdGroup, "lsq_sticker_image_003_thumb", "lsq_sticker_image_003", 100, 100,"095f93a5ffa7624c387ce44a44a2181e"));
		category.append(StickerData.create(4, StickerCategoryIdGroup, "lsq_sticker_image_004_thumb", "lsq_sticker_image_004", 100, 100,"360bc45fac0b7ac5d52ccbe72ae6bf3e"));
		category.append(StickerData.create(5, StickerCategoryIdGroup, "lsq_sticker_image_005_thumb", "lsq_sticker_image_005", 100, 100,"074be557e924552f3019efe2e3c77de3"));
		category.append(StickerData.create(6, StickerCategoryIdGroup, "lsq_sticker_image_006_thumb", "lsq_sticker_image_006", 100, 100,"f9eabc122812505749577642cb1ce95e"));
		category.append(StickerData.create(7, StickerCategoryIdGroup, "lsq_sticker_image_007_thumb", "lsq_sticker_image_007", 100, 100,"766d63dfc54ff80472033da37b1ff065"));
		category.append(StickerData.create(8, StickerCategoryIdGroup, "lsq_sticker_image_008_thumb", "lsq_sticker_image_008", 100, 100,"3a5af7b681bb6e5bcf4305c3d571580b"));
		category.append(StickerData.create(9, StickerCategoryIdGroup, "lsq_sticker_image_009_thumb", "lsq_sticker_image_009", 100, 100,"d8f7cce197601b63ff5a08c0b0be170b"));
		category.append(StickerData.create(10, StickerCategoryIdGroup, "lsq_sticker_image_010_thumb", "lsq_sticker_image_010", 100, 100,"e54f19ef42f2d39fef34b6f17432b420"));
		category.append(StickerData.create(11, StickerCategoryIdGroup, "lsq_sticker_image_011_thumb", "lsq_sticker_image_011", 100, 100,"ee19167faadf6fa32ab6cb7709b2b2e0"));
		category.append(StickerData.create(12, StickerCategoryIdGroup, "lsq_sticker_image_012_thumb", "lsq_sticker_image_012", 100, 100,"4db903fca1a6babebe2c45ea726050a6"));
		category.append(StickerData.create(13, StickerCategoryIdGroup, "lsq_sticker_image_013_thumb", "lsq_sticker_image_013", 100, 100,"04b13573940cea0fc0864d7ed07f22aa"));
		category.append(StickerData.create(14, StickerCategoryIdGroup, "lsq_sticker_image_014_thumb", "lsq_sticker_image_014", 100, 100,"7ad60581e6bb17214b9cb168d1fa5daf"));
		category.append(StickerData.create(15, StickerCategoryIdGroup, "lsq_sticker_image_015_thumb", "lsq_sticker_image_015", 100, 100,"7b387e158a88bcf040e47a50dac7e6dd"));
		// Entries are appended in the listed order, not in id order (here 17 comes before 16).
		// Lookups match by id, so this order only affects what getCategories returns.
		category.append(StickerData.create(17, StickerCategoryIdGroup, "lsq_sticker_image_017_thumb", "lsq_sticker_image_017", 100, 100,"b6c5aba6d3cf7b149c826f57d1c028da"));
		category.append(StickerData.create(16, StickerCategoryIdGroup, "lsq_sticker_image_016_thumb", "lsq_sticker_image_016", 100, 100,"3e78ba88a425df4002447b8958e87791"));
		category.append(StickerData.create(19, StickerCategoryIdGroup, "lsq_sticker_image_019_thumb", "lsq_sticker_image_019", 100, 100,"e2fdebdf35818c9c3d55a4e4dd2f76bf"));
		category.append(StickerData.create(18, StickerCategoryIdGroup, "lsq_sticker_image_018_thumb", "lsq_sticker_image_018", 100, 100,"0156ddd447a0b479b71d4dd08ebe0621"));
		category.append(StickerData.create(21, StickerCategoryIdGroup, "lsq_sticker_image_021_thumb", "lsq_sticker_image_021", 100, 100,"fe617bb7e0118dfc4435f408704c95b3"));
		category.append(StickerData.create(20, StickerCategoryIdGroup, "lsq_sticker_image_020_thumb", "lsq_sticker_image_020", 100, 100,"0936c7013f2b47abe11b300cd6d2cd87"));
		category.append(StickerData.create(23, StickerCategoryIdGroup, "lsq_sticker_image_023_thumb", "lsq_sticker_image_023", 100, 100,"cc9ccf564667679e423cfba4dceb5fc7"));
		category.append(StickerData.create(22, StickerCategoryIdGroup, "lsq_sticker_image_022_thumb", "lsq_sticker_image_022", 100, 100,"918ceff5385bd00c189e5211aba7eb73"));
		category.append(StickerData.create(24, StickerCategoryIdGroup, "lsq_sticker_image_024_thumb", "lsq_sticker_image_024", 100, 100,"3893e900fb23d153194179b6800d4519"));
		
		// The second category has id 2, mapped to the "mood" folder. Its entries pass 120, 120 in
		// the same argument positions.
		category = new StickerCategory(StickerCategoryIdMood, TuSdkContext.getString("lsq_sticker_cate_mood"));
		categories.add(category);
		category.append(StickerData.create(1, StickerCategoryIdMood, "lsq_sticker_mood_001_thumb", "lsq_sticker_mood_001", 120, 120,"bcd5240c251c57b05b1d8678f4eb542a"));
		category.append(StickerData.create(2, StickerCategoryIdMood, "lsq_sticker_mood_002_thumb", "lsq_sticker_mood_002", 120, 120,"7b20fb2a2352f69bc1a9c09f18990b81"));
		category.append(StickerData.create(3, StickerCategoryIdMood, "lsq_sticker_mood_003_thumb", "lsq_sticker_mood_003", 120, 120,"dc187c3d79722cd859d69ac62e11d9d8"));
		category.append(StickerData.create(4, StickerCategoryIdMood, "lsq_sticker_mood_004_thumb", "lsq_sticker_mood_004", 120, 120,"7eb6e22a6b4a27491c830a32d2788543"));
		category.append(StickerData.create(5, StickerCategoryIdMood, "lsq_sticker_mood_005_thumb", "lsq_sticker_mood_005", 120, 120,"5296149e443ea2eaddeaa0d405c23f17"));
		category.append(StickerData.create(6, StickerCategoryIdMood, "lsq_sticker_mood_006_thumb", "lsq_sticker_mood_006", 120, 120,"513141265a743ca1b334c5b7c0851208"));
		category.append(StickerData.create(7, StickerCategoryIdMood, "lsq_sticker_mood_007_thumb", "lsq_sticker_mood_007", 120, 120,"c21b5a924c92706dd68f3b601b5ac2e0"));
		category.append(StickerData.create(8, StickerCategoryIdMood, "lsq_sticker_mood_008_thumb", "lsq_sticker_mood_008", 120, 120,"4ea844dc496adac3c66092732de4adce"));
		category.append(StickerData.create(9, StickerCategoryIdMood, "lsq_sticker_mood_009_thumb", "lsq_sticker_mood_009", 120, 120,"e0fc3622ffc27c64272536d3ed4f1c00"));
		category.append(StickerData.create(10, StickerCategoryIdMood, "lsq_sticker_mood_010_thumb", "lsq_sticker_mood_010", 120, 120,"42dc9696f37227970763b4efc4c28573"));
		category.append(StickerData.create(11, StickerCategoryIdMood, "lsq_sticker_mood_011_thumb", "lsq_sticker_mood_011", 120, 120,"d17aee2c3e904b71ff9d9a948be46693"));
		category.append(StickerData.create(12, StickerCategoryIdMood, "lsq_sticker_mood_012_thumb", "lsq_sticker_mood_012", 120, 120,"db4720c938032a3b2e856fa1f9500af3"));
		category.append(StickerData.create(13, StickerCategoryIdMood, "lsq_sticker_mood_013_thumb", "lsq_sticker_mood_013", 120, 120,"ea57511a3147026d1339ec377b7d49dc"));
		category.append(StickerData.create(14, StickerCategoryIdMood, "lsq_sticker_mood_014_thumb", "lsq_sticker_mood_014", 120, 120,"714ae7754eb1aaed9f2fe8025634e6a9"));
		category.append(StickerData.create(15, StickerCategoryIdMood, "lsq_sticker_mood_015_thumb", "lsq_sticker_mood_015", 120, 120,"bfee49121fe190490fd3a8b5bfe5ec02"));
		category.append(StickerData.create(17, StickerCategoryIdMood, "lsq_sticker_mood_017_thumb", "lsq_sticker_mood_017", 120, 120,"ad536ada7a2704d71113ce81b90a9828"));
		category.append(StickerData.create(16, StickerCategoryIdMood, "lsq_sticker_mood_016_thumb", "lsq_sticker_mood_016", 120, 120,"8e5ac4e034fbf32abc5b1b6be9a5ff92"));
		category.append(StickerData.create(19, StickerCategoryIdMood, "lsq_sticker_mood_019_thumb", "lsq_sticker_mood_019", 120, 120,"2d572d825e4e000cf2e40c495557e2b8"));
		category.append(StickerData.create(18, StickerCategoryIdMood, "lsq_sticker_mood_018_thumb", "lsq_sticker_mood_018", 120, 120,"aea61c913c2309af8fcea5769418ae84"));
		category.append(StickerData.create(21, StickerCategoryIdMood, "lsq_sticker_mood_021_thumb", "lsq_sticker_mood_021", 120, 120,"f5abd05f9b0968ded99a07089143d337"));
		category.append(StickerData.create(20, StickerCategoryIdMood, "lsq_sticker_mood_020_thumb", "lsq_sticker_mood_020", 120, 120,"5f4a133d82cbbbe7656117fbc486f347"));
		category.append(StickerData.create(23, StickerCategoryIdMood, "lsq_sticker_mood_023_thumb", "lsq_sticker_mood_023", 120, 120,"3aa9b4bf9b7fa464d39126ca87b1fe5b"));
		category.append(StickerData.create(22, StickerCategoryIdMood, "lsq_sticker_mood_022_thumb", "lsq_sticker_mood_022", 120, 120,"0bcb720f246e9eef16d2abb15505017a"));
		category.append(StickerData.create(25, StickerCategoryIdMood, "lsq_sticker_mood_025_thumb", "lsq_sticker_mood_025", 120, 120,"9e8516e85f20b1ae1720b357ec362a51"));
		category.append(StickerData.create(24, StickerCategoryIdMood, "lsq_sticker_mood_024_thumb", "lsq_sticker_mood_024", 120, 120,"6c3e0a4bb93a37b7c5b8867b31ca8f4e"));
		category.append(StickerData.create(27, StickerCategoryIdMood, "lsq_sticker_mood_027_thumb", "lsq_sticker_mood_027", 120, 120,"5f2e596d3aa7ec2f834d8309d4131361"));
		category.append(StickerData.create(26, StickerCategoryIdMood, "lsq_sticker_mood_026_thumb", "lsq_sticker_mood_026", 120, 120,"d380019cea974dd9c05b4ca3633f3233"));
		category.append(StickerData.create(29, StickerCategoryIdMood, "lsq_sticker_mood_029_thumb", "lsq_sticker_mood_029", 120, 120,"29cefd6a75634c9c2247d20c4122b4af"));
		category.append(StickerData.create(28, StickerCategoryIdMood, "lsq_sticker_mood_028_thumb", "lsq_sticker_mood_028", 120, 120,"a119007963032807977478bfcbb0517a"));
		category.append(StickerData.create(31, StickerCategoryIdMood, "lsq_sticker_mood_031_thumb", "lsq_sticker_mood_031", 120, 120,"cc79b4a82a732edd419de3ea5ccf1c26"));
		category.append(StickerData.create(30, StickerCategoryIdMood, "lsq_sticker_mood_030_thumb", "lsq_sticker_mood_030", 120, 120,"e5d2fc69976a4931210c510b8c909833"));
		// The ids again run out of numeric order (34, 35, 32, 33), which is kept as the list
		// order.
		category.append(StickerData.create(34, StickerCategoryIdMood, "lsq_sticker_mood_034_thumb", "lsq_sticker_mood_034", 120, 120,"a5e759b3e53173e555d919a5cb61f861"));
		category.append(StickerData.create(35, StickerCategoryIdMood, "lsq_sticker_mood_035_thumb", "lsq_sticker_mood_035", 120, 120,"3366e6fa312389f7acc24b4b160291a8"));
		category.append(StickerData.create(32, StickerCategoryIdMood, "lsq_sticker_mood_032_thumb", "lsq_sticker_mood_032", 120, 120,"ceea2fbdeaeeb77de9512d12783fa348"));
		category.append(StickerData.create(33, StickerCategoryIdMood, "lsq_sticker_mood_033_thumb", "lsq_sticker_mood_033", 120, 120,"98f9a7e799ac20b76e1ea5032d3cc163"));
		category.append(StickerData.create(38, StickerCategoryIdMood, "lsq_sticker_mood_038_thumb", "lsq_sticker_mood_038", 120, 120,"95ecc9c39284aef8bece299fb29db8c2"));
		category.append(StickerData.create(39, StickerCategoryIdMood, "lsq_sticker_mood_039_thumb", "lsq_sticker_mood_039", 120, 120,"dcf0302caf67d49ce2cc645f060394ce"));
		category.append(StickerData.create(36, StickerCategoryIdMood, "lsq_sticker_mood_036_thumb", "lsq_sticker_mood_036", 120, 120,"4cd4b30e066888a894256b6d0a23b7ce"));
		category.append(StickerData.create(37, StickerCategoryIdMood, "lsq_sticker_mood_037_thumb", "lsq_sticker_mood_037", 120, 120,"a6fd652f9ebecf6b2acc959db12da72c"));
		category.append(StickerData.create(42, StickerCategoryIdMood, "lsq_sticker_mood_042_thumb", "lsq_sticker_mood_042", 120, 120,"f11ead0225559e2fc1c9a548d1162421"));
		category.append(StickerData.create(43, StickerCategoryIdMood, "lsq_sticker_mood_043_thumb", "lsq_sticker_mood_043", 120, 120,"5e45f21265f02dd2fdac8b9cff8a6e35"));
		category.append(StickerData.create(40, StickerCategoryIdMood, "lsq_sticker_mood_040_thumb", "lsq_sticker_mood_040", 120, 120,"2cfa989d5991133f9f9b6505068d12b7"));
		category.append(StickerData.create(41, StickerCategoryIdMood, "lsq_sticker_mood_041_thumb", "lsq_sticker_mood_041", 120, 120,"4d395985ce19b25df7084f34629c0c4b"));
		category.append(StickerData.create(46, StickerCategoryIdMood, "lsq_sticker_mood_046_thumb", "lsq_sticker_mood_046", 120, 120,"ab092205063212c72fb5bce5d0d0604c"));
		category.append(StickerData.create(47, StickerCategoryIdMood, "lsq_sticker_mood_047_thumb", "lsq_sticker_mood_047", 120, 120,"70e1946afca3c5453680cf7b4d99b1fc"));
		category.append(StickerData.create(44, StickerCategoryIdMood, "lsq_sticker_mood_044_thumb", "lsq_sticker_mood_044", 120, 120,"a35ce4653f4330b843e7421b5044aa6f"));
		category.append(StickerData.create(45, StickerCategoryIdMood, "lsq_sticker_mood_045_thumb", "lsq_sticker_mood_045", 120, 120,"e44420e060d4e9582217d6a1074b8bc7"));
		category.append(StickerData.create(51, StickerCategoryIdMood, "lsq_sticker_mood_051_thumb", "lsq_sticker_mood_051", 120, 120,"cd01c42ce5e81f04415cc4a4059871a3"));
		category.append(StickerData.create(50, StickerCategoryIdMood, "lsq_sticker_mood_050_thumb", "lsq_sticker_mood_050", 120, 120,"349da26441335612e8684ba14e330411"));
		category.append(StickerData.create(49, StickerCategoryIdMood, "lsq_sticker_mood_049_thumb", "lsq_sticker_mood_049", 120, 120,"b271d95f2cee0608e09a9b20ded6ea11"));
		category.append(StickerData.create(48, StickerCategoryIdMood, "lsq_sticker_mood_048_thumb", "lsq_sticker_mood_048", 120, 120,"30991a8350ed87effe587e2ab4f47db9"));
		category.append(StickerData.create(55, StickerCategoryIdMood, "lsq_sticker_mood_055_thumb", "lsq_sticker_mood_055", 120, 120,"fea5807ea22c3730e3e7b81df754d59c"));
		category.append(StickerData.create(54, StickerCategoryIdMood, "lsq_sticker_mood_054_thumb", "lsq_sticker_mood_054", 120, 120,"fa2e4d0f2e7da8c664f343090aeeeb77"));
		category.append(StickerData.create(53, StickerCategoryIdMood, "lsq_sticker_mood_053_thumb", "lsq_sticker_mood_053", 120, 120,"0c8ac150cce59924ba352827af64cf12"));
		category.append(StickerData.create(52, StickerCategoryIdMood, "lsq_sticker_mood_052_thumb", "lsq_sticker_mood_052", 120, 120,"ae742705078768ecad813dea566b17e0"));
		
		// The third category has id 3, mapped to the "watermark" folder. Its entries pass 150,
		// 150.
		category = new StickerCategory(StickerCategoryIdWatermark, TuSdkContext.getString("lsq_sticker_cate_watermark"));
		categories.add(category);
		category.append(StickerData.create(1, StickerCategoryIdWatermark, "lsq_sticker_watermark_001_thumb", "lsq_sticker_watermark_001", 150, 150,"1eef68e61063bf48d24013ce7f514e02"));
		category.append(StickerData.create(2, StickerCategoryIdWatermark, "lsq_sticker_watermark_002_thumb", "lsq_sticker_watermark_002", 150, 150,"91e42d7b1f7663f65e85a17c85b38abd"));
		category.append(StickerData.create(3, StickerCategoryIdWatermark, "lsq_sticker_watermark_003_thumb", "lsq_sticker_watermark_003", 150, 150,"32753d0dd88df2359c413a5713386c48"));
		category.append(StickerData.create(4, StickerCategoryIdWatermark, "lsq_sticker_watermark_004_thumb", "lsq_sticker_watermark_004", 150, 150,"989b0bc51dbc30e2b438d3ab7f5bf11a"));
		category.append(StickerData.create(5, StickerCategoryIdWatermark, "lsq_sticker_watermark_005_thumb", "lsq_sticker_watermark_005", 150, 150,"7dc742445e600f8657d61fb4a096a1cf"));
		category.append(StickerData.create(6, StickerCategoryIdWatermark, "lsq_sticker_watermark_006_thumb", "lsq_sticker_watermark_006", 150, 150,"55425b9ffa24a729019a313da780f2c8"));
		category.append(StickerData.create(7, StickerCategoryIdWatermark, "lsq_sticker_watermark_007_thumb", "lsq_sticker_watermark_007", 150, 150,"e6c5cb2790d238f89969016dd1df9e51"));
		category.append(StickerData.create(8, StickerCategoryIdWatermark, "lsq_sticker_watermark_008_thumb", "lsq_sticker_watermark_008", 150, 150,"89012b465df3bfd0d7907b10b774d171"));
		category.append(StickerData.create(9, StickerCategoryIdWatermark, "lsq_sticker_watermark_009_thumb", "lsq_sticker_watermark_009", 150, 150,"927d997121a016ed058a6db9ccb512b9"));
		category.append(StickerData.create(10, StickerCategoryIdWatermark, "lsq_sticker_watermark_010_thumb", "lsq_sticker_watermark_010", 150, 150,"99baee11f85ccfe063e4c1d14ee0b0b6"));
		category.append(StickerData.create(11, StickerCategoryIdWatermark, "lsq_sticker_watermark_011_thumb", "lsq_sticker_watermark_011", 150, 150,"2b6f08a0e697e052be7fcedb040a1890"));
		category.append(StickerData.create(12, StickerCategoryIdWatermark, "lsq_sticker_watermark_012_thumb", "lsq_sticker_watermark_012", 150, 150,"f3c511d39b58f55bef26dd784f4f1b17"));
		category.append(StickerData.create(13, StickerCategoryIdWatermark, "lsq_sticker_watermark_013_thumb", "lsq_sticker_watermark_013", 150, 150,"ff6899d2a3127ce592fb50efafc6a0fe"));
		category.append(StickerData.create(14, StickerCategoryIdWatermark, "lsq_sticker_watermark_014_thumb", "lsq_sticker_watermark_014", 150, 150,"a6a6bf9e92ba1d9847bbae6eafd2bdf3"));
		category.append(StickerData.create(15, StickerCategoryIdWatermark, "lsq_sticker_watermark_015_thumb", "lsq_sticker_watermark_015", 150, 150,"26b36065ac40a21f72f99def2c3ea1d3"));
		category.append(StickerData.create(17, StickerCategoryIdWatermark, "lsq_sticker_watermark_017_thumb", "lsq_sticker_watermark_017", 150, 150,"952d42f66fd969b9d1237cee666346c7"));
		category.append(StickerData.create(16, StickerCategoryIdWatermark, "lsq_sticker_watermark_016_thumb", "lsq_sticker_watermark_016", 150, 150,"318579536967ef4769916411ede9d410"));
		category.append(StickerData.create(19, StickerCategoryIdWatermark, "lsq_sticker_watermark_019_thumb", "lsq_sticker_watermark_019", 150, 150,"b8f7923ed7d14fc915303d0186d7f9e6"));
		category.append(StickerData.create(18, StickerCategoryIdWatermark, "lsq_sticker_watermark_018_thumb", "lsq_sticker_watermark_018", 150, 150,"dedbc5e25493daf371cb82fa7c1a4c49"));
		
		// 后台线程移除资源文件不存在的贴纸
		new Thread(new Runnable()
		{
			// This runs once, concurrently with any caller that reaches the instance early. It
			// tests only whether each asset can be read and never compares digests.
			@Override
			public void run()
			{
				// This guard returns before any work if the field is null.
				if (categories == null) return;
				// This is a shallow copy of the outer list. The category objects and their datas
				// lists are shared with the field, so the removals below change the live catalogue
				// immediately, before the reassignment at the end.
				List<StickerCategory> clone = new ArrayList<StickerCategory>(categories);
				String filePath = "";
				String md5 = null;
				for (StickerCategory category : clone) 
				{
					// A null category or a category without a datas list is skipped.
					if (category == null || category.datas == null) continue;
					// The walk runs from the last index down, so removing index i leaves indices
					// 0..i-1 untouched. For example, with 24 entries, dropping index 23 still lets
					// the loop visit index 22 next. A forward walk would skip the entry that slid
					// into the removed slot.
					for (int index = category.datas.size() - 1; index >= 0; index--) {
						StickerData data = category.datas.get(index);
						
						// The path is bundle, category folder, then stickerImageName. For example,
						// categoryId 2 with an image name N gives "TuSDKStickers.bundle/mood/N".
						filePath = String.format("%s/%s/%s", dynamicStickerFileName, categoryFolder((int)data.categoryId), data.stickerImageName);
						// Hashing the whole asset serves as the existence test here. A full digest
						// is computed for every entry on this thread.
						md5 = assetMd5(filePath);
						
						// An entry is dropped whenever assetMd5 returns null, which includes an
						// asset path that cannot be opened. The digest value itself is not
						// compared here.
						// The removal holds the package lock, so getCategories and loadStickerItem
						// never walk a list while it shrinks.
						if (md5 == null) synchronized (StickerLocalPackage.this) { category.datas.remove(index); }
					}
				}
				
				// This swaps in the copy. It holds the same category objects, already trimmed, so
				// readers see the same content either way.
				categories = clone;
			}
		}).start();
	}
	
	/** 
	 * 获取文件 MD5
	 * 
	 * @param assetPath
	 *            资源文件路径
	 * @return 文件 MD5，资源不存在时返回 null
	 */
	private static String assetMd5(String assetPath)
	{
		// The asset is opened through TuSdkContext, and a null stream means the path could not be
		// opened.
		InputStream inputStream = TuSdkContext.getAssetsStream(assetPath);
		if (inputStream == null) return null;
		// The digest comes from FileHelper.md5sum over the stream. loadStickerItem compares this
		// result to the stored value, ignoring case.
		return FileHelper.md5sum(inputStream);
	}
	
	/**
	 * 获取分类文件夹名称
	 * 
	 * @param categoryId
	 * @return 分类文件夹名称，未知分类返回空字符串
	 */
	private static String categoryFolder(int categoryId)
	{
		// Callers cast the long category id to int. Ids 1, 2 and 3 match the three category
		// constants.
		switch (categoryId) 
		{
            case 1:
                return "sticker";
            case 2:
                return "mood";
            case 3:
                return "watermark";
		}
		// Any other id yields an empty folder, which gives a path such as
		// "TuSDKStickers.bundle//name".
		return "";
	}
	
	/**
	 * 加载预览缩略图
	 * 
	 * @param data 贴纸数据
	 * @param imageView 图片视图
	 */
	public void loadThumb(StickerData data, ImageView imageView)
	{
		// This does nothing for a null entry or a null view. It is neither synchronized nor
		// checked against the catalogue, so it also runs for entries the cleanup thread has
		// removed.
		if (data == null || imageView == null) return;
		
		// The path uses preivewName rather than stickerImageName, under the same bundle and
		// category folder as the full image.
		String assetPath = String.format("%s/%s/%s", dynamicStickerFileName, categoryFolder((int)data.categoryId), data.preivewName);
		// Decoding runs on the calling thread. Whatever getAssetsBitmap returns, null included, is
		// handed to the view.
		Bitmap bitmap = TuSdkContext.getAssetsBitmap(assetPath);
		imageView.setImageBitmap(bitmap);
	}
	
	/**
	 * 加载贴纸文件
	 * 
	 * @param data 贴纸数据
	 * @return
	 */
	public synchronized StickerItem loadStickerItem(StickerData data)
	{
		if (data == null) return null;
		
		// Only the argument's id pair is used. The entry actually loaded is the catalogue's own,
		// so a pair that is no longer in the catalogue yields null.
		long categoryId = data.categoryId;
		long stickerId = data.id;
		StickerData stickerData = null;
		if (categories != null) 
		{
			// Iterating over a copy of the outer list keeps this scan unaffected by a later swap
			// of the field.
			List<StickerCategory> clone = new ArrayList<StickerCategory>(categories);
			StickerCategory stickerCategory = null;
			for (StickerCategory category : clone) 
			{
				// The first category with a matching id wins. The three category ids are distinct,
				// so at most one matches.
				if (categoryId == category.id) 
				{
					stickerCategory = category;
					break;
				}
			}
			if (stickerCategory != null && stickerCategory.datas != null) 
			{
				for (StickerData stickerDatum : stickerCategory.datas) 
				{
					// Sticker ids repeat across categories (each category starts at 1), so an id
					// identifies an entry only within the category found above.
					if (stickerId == stickerDatum.id) 
					{
						stickerData = stickerDatum;
						break;
					}
				}
			}
		}
		// The result is null when the category or sticker id is unknown, or when the cleanup
		// thread removed the entry because its asset could not be opened.
		if (stickerData == null) return null;
		
		String assetPath = String.format("%s/%s/%s", dynamicStickerFileName, categoryFolder((int)stickerData.categoryId), stickerData.stickerImageName);
		
		// When allowLevel(1) is false, the asset's digest must equal the entry's stored md5,
		// ignoring case. A missing stored value, an unreadable asset or any mismatch returns null.
		// When allowLevel(1) is true, this check and its extra read of the asset are skipped.
		if (!SdkValid.shared.allowLevel(1)) {
			String md5 = assetMd5(assetPath);
            if (stickerData.md5 == null || md5 == null || !md5.equalsIgnoreCase(stickerData.md5)) {
            	return null;
            }
        }
		
		// The asset is read again here to decode it. If decoding yields null, the method returns
		// null.
		Bitmap bitmap = TuSdkContext.getAssetsBitmap(assetPath);
		if (bitmap == null) return null;
		
		// The item comes from createImage, and the bitmap is attached before the optional size.
		StickerItem item = StickerItem.createImage();
		item.setImage(bitmap);
		// The size is applied only when the entry has one, converted with dp2Pix. Otherwise the
		// item keeps whatever size createImage gave it.
		if (stickerData.size != null) item.setSize(stickerData.size.dp2Pix());
		return item;
	}
}
