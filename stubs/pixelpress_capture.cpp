// Stand-in for the game's native glyph engine, libpixelpress_capture, which no package serves.
// TestBrainLoadEngine answers whether an asset manager was given. ProcessImage splits the frame at
// the address into the paper's columns x rows, marks each cell darker than mid-grey
// BlockMark.BLOCK_SOLID and the rest BLOCK_NONE, and returns that GlyphGrid's base64dataString().
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

static const char* const PAPER_TYPE = "com/brasalix/pixelpresscapture/JPaperType";
static const char* const PAPER_SIG = "(Lcom/brasalix/pixelpresscapture/JPaperType;)I";

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brasalix_pixelpresscapture_PixelPressAPI_TestBrainLoadEngine(JNIEnv*, jclass, jobject assetManager) {
	return assetManager != nullptr ? JNI_TRUE : JNI_FALSE;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_brasalix_pixelpresscapture_PixelPressAPI_ProcessImage(JNIEnv* env, jclass, jlong inputImage,
		jint paperType, jobject) {
	const cv::Mat& image = *reinterpret_cast<cv::Mat*>(inputImage);

	jclass paperClass = env->FindClass(PAPER_TYPE);
	std::string fromIntSig = std::string("(I)L") + PAPER_TYPE + ";";
	jobject paper = env->CallStaticObjectMethod(paperClass,
			env->GetStaticMethodID(paperClass, "fromInt", fromIntSig.c_str()), paperType);
	jclass utilities = env->FindClass("com/brasalix/pixelpresscapture/PaperTypeUtilities");
	jint columns = env->CallStaticIntMethod(utilities, env->GetStaticMethodID(utilities, "widthForPaper", PAPER_SIG), paper);
	jint rows = env->CallStaticIntMethod(utilities, env->GetStaticMethodID(utilities, "heightForPaper", PAPER_SIG), paper);
	if (columns <= 0 || rows <= 0 || image.empty()) return env->NewStringUTF("");

	jclass blockMark = env->FindClass("com/brasalix/pixelpresscapture/BlockMark");
	jint solid = env->GetStaticIntField(blockMark, env->GetStaticFieldID(blockMark, "BLOCK_SOLID", "I"));
	jint none = env->GetStaticIntField(blockMark, env->GetStaticFieldID(blockMark, "BLOCK_NONE", "I"));

	jclass gridClass = env->FindClass("com/brasalix/pixelpresscapture/GlyphGrid");
	jobject grid = env->NewObject(gridClass, env->GetMethodID(gridClass, "<init>", "(II)V"), columns, rows);
	jmethodID setBlock = env->GetMethodID(gridClass, "setBlockAtColumnRow", "(III)V");

	cv::Mat gray = image;
	if (image.channels() == 3) cv::cvtColor(image, gray, cv::COLOR_RGB2GRAY);
	if (image.channels() == 4) cv::cvtColor(image, gray, cv::COLOR_RGBA2GRAY);

	for (int row = 0; row < rows; row++) {
		for (int column = 0; column < columns; column++) {
			cv::Rect cell(column * gray.cols / columns, row * gray.rows / rows,
					(column + 1) * gray.cols / columns - column * gray.cols / columns,
					(row + 1) * gray.rows / rows - row * gray.rows / rows);
			bool dark = cell.area() > 0 && cv::mean(gray(cell))[0] < 128.0;
			env->CallVoidMethod(grid, setBlock, column, row, dark ? solid : none);
		}
	}

	jmethodID base64 = env->GetMethodID(gridClass, "base64dataString", "()Ljava/lang/String;");
	return static_cast<jstring>(env->CallObjectMethod(grid, base64));
}
