/*
 * descrambler-jni: the native side of com.syberex.descrambler.descrambler.
 * Reads the word lists out of the app's apk, descrambles tiles, checks words and copies the
 * definitions database out of the apk.
 */
#include <jni.h>
#include <zip.h>
#include <ctype.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define NUM_DICTS 2

typedef struct
{
	char *text;   /* the list's file, split into words in place */
	char **words;
	int count;
} WordList;

static char *apkFilePath;
static char *keptString;

/* index 0: Scrabble (dict 1), index 1: Words With Friends (dict 2) */
static WordList dicts[NUM_DICTS];
static const char *dictEntries[NUM_DICTS] = { "assets/scrabble.txt", "assets/wordswithfriends.txt" };
static const int letterValues[NUM_DICTS][26] =
{
	/* A  B  C  D  E  F  G  H  I  J   K  L  M  N  O  P  Q   R  S  T  U  V  W  X  Y  Z */
	{  1, 3, 3, 2, 1, 4, 2, 4, 1, 8,  5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10 },
	{  1, 4, 4, 2, 1, 4, 3, 3, 1, 10, 5, 2, 4, 2, 1, 4, 10, 1, 1, 1, 2, 5, 4, 8, 3, 10 }
};

static char *dupString(const char *s)
{
	char *copy = malloc(strlen(s) + 1);
	if (copy)
	{
		strcpy(copy, s);
	}
	return copy;
}

/* Reads the entry `name` of the apk into a new NUL-terminated buffer; NULL when it can't. */
static char *readApkEntry(const char *name, zip_uint64_t *size)
{
	zip_t *apk;
	zip_file_t *file;
	zip_stat_t st;
	char *data = NULL;

	if (apkFilePath == NULL || (apk = zip_open(apkFilePath, ZIP_RDONLY, NULL)) == NULL)
	{
		fprintf(stderr, "descrambler-jni: cannot open apk %s\n", apkFilePath ? apkFilePath : "(none)");
		return NULL;
	}
	if (zip_stat(apk, name, 0, &st) == 0 && (file = zip_fopen(apk, name, 0)) != NULL)
	{
		data = malloc(st.size + 1);
		if (data && zip_fread(file, data, st.size) == (zip_int64_t)st.size)
		{
			data[st.size] = '\0';
			*size = st.size;
		}
		else
		{
			free(data);
			data = NULL;
		}
		zip_fclose(file);
	}
	if (data == NULL)
	{
		fprintf(stderr, "descrambler-jni: cannot read %s from %s\n", name, apkFilePath);
	}
	zip_close(apk);
	return data;
}

/* Loads a word list: one upper-case word a line. */
static void loadWordList(WordList *list, const char *entry)
{
	zip_uint64_t size = 0;
	char *word;

	free(list->text);
	free(list->words);
	memset(list, 0, sizeof(*list));
	list->text = readApkEntry(entry, &size);
	if (list->text == NULL)
	{
		return;
	}
	/* a word a line: there are at most size / 2 + 1 of them */
	list->words = malloc((size / 2 + 1) * sizeof(char *));
	for (word = strtok(list->text, "\r\n"); word != NULL && list->words; word = strtok(NULL, "\r\n"))
	{
		list->words[list->count++] = word;
	}
}

static int listHolds(const WordList *list, const char *word)
{
	int i;
	for (i = 0; i < list->count; i++)
	{
		if (strcmp(list->words[i], word) == 0)
		{
			return 1;
		}
	}
	return 0;
}

JNIEXPORT void JNICALL
Java_com_syberex_descrambler_descrambler_nativeInit(JNIEnv *env, jobject thiz, jstring apkPath)
{
	const char *path = (*env)->GetStringUTFChars(env, apkPath, NULL);
	int d;

	free(apkFilePath);
	apkFilePath = dupString(path);
	(*env)->ReleaseStringUTFChars(env, apkPath, path);
	for (d = 0; d < NUM_DICTS; d++)
	{
		loadWordList(&dicts[d], dictEntries[d]);
	}
}

JNIEXPORT void JNICALL
Java_com_syberex_descrambler_descrambler_stringToJNI(JNIEnv *env, jobject thiz, jstring msg)
{
	const char *text = (*env)->GetStringUTFChars(env, msg, NULL);

	free(keptString);
	keptString = dupString(text);
	(*env)->ReleaseStringUTFChars(env, msg, text);
}

JNIEXPORT jstring JNICALL
Java_com_syberex_descrambler_descrambler_stringFromJNI(JNIEnv *env, jobject thiz)
{
	return keptString ? (*env)->NewStringUTF(env, keptString) : NULL;
}

/* bit 1: the Scrabble list holds the word, bit 2: the Words With Friends list does */
JNIEXPORT jint JNICALL
Java_com_syberex_descrambler_descrambler_checkString(JNIEnv *env, jobject thiz, jstring myword)
{
	const char *text = (*env)->GetStringUTFChars(env, myword, NULL);
	char *word = dupString(text);
	jint result = 0;
	char *p;
	int d;

	(*env)->ReleaseStringUTFChars(env, myword, text);
	if (word == NULL)
	{
		return 0;
	}
	for (p = word; *p; p++)
	{
		*p = toupper((unsigned char)*p);
	}
	for (d = 0; d < NUM_DICTS; d++)
	{
		if (listHolds(&dicts[d], word))
		{
			result |= 1 << d;
		}
	}
	free(word);
	return result;
}

/* Adds the letters of s to counts; returns the number of '?' in s. */
static int countLetters(const char *s, int counts[26])
{
	int wild = 0;
	for (; *s; s++)
	{
		int c = toupper((unsigned char)*s);
		if (c >= 'A' && c <= 'Z')
		{
			counts[c - 'A']++;
		}
		else if (c == '?')
		{
			wild++;
		}
	}
	return wild;
}

/*
 * Every word of the list that the tiles and board letters spell, packed for doDescramble: per
 * word a char with the length of the word as shown, a char with its score, then the word as
 * shown, a letter played by a '?' in parentheses. NULL when no word qualifies.
 */
JNIEXPORT jstring JNICALL
Java_com_syberex_descrambler_descrambler_descrambleStart(JNIEnv *env, jobject thiz,
		jstring init, jstring bdinit, jint dict)
{
	int d = (dict == 2) ? 1 : 0;
	const WordList *list = &dicts[d];
	int have[26] = { 0 };
	int wild, i;
	const char *tiles = (*env)->GetStringUTFChars(env, init, NULL);
	const char *board = (*env)->GetStringUTFChars(env, bdinit, NULL);
	jchar *packed = NULL;
	size_t used = 0, room = 0;
	jstring result = NULL;

	wild = countLetters(tiles, have);
	countLetters(board, have);  /* a '?' is taken in the tiles only */
	(*env)->ReleaseStringUTFChars(env, init, tiles);
	(*env)->ReleaseStringUTFChars(env, bdinit, board);

	for (i = 0; i < list->count; i++)
	{
		const char *word = list->words[i];
		size_t len = strlen(word), start = used, pos;
		int left[26], wildLeft = wild, score = 0, ok = len >= 2;

		if (!ok)
		{
			continue;
		}
		if (used + 2 + 3 * len > room)
		{
			room = 2 * room + 2 + 3 * len;
			packed = realloc(packed, room * sizeof(jchar));
		}
		memcpy(left, have, sizeof(left));
		used += 2;
		for (pos = 0; ok && pos < len; pos++)
		{
			int c = word[pos] - 'A';
			if (c < 0 || c >= 26)
			{
				ok = 0;
			}
			else if (left[c] > 0)
			{
				left[c]--;
				score += letterValues[d][c];
				packed[used++] = word[pos];
			}
			else if (wildLeft > 0)
			{
				wildLeft--;
				packed[used++] = '(';
				packed[used++] = word[pos];
				packed[used++] = ')';
			}
			else
			{
				ok = 0;
			}
		}
		if (ok)
		{
			packed[start] = (jchar)(used - start - 2);
			packed[start + 1] = (jchar)score;
		}
		else
		{
			used = start;
		}
	}
	if (used > 0)
	{
		result = (*env)->NewString(env, packed, used);
	}
	free(packed);
	return result;
}

/* Creates each missing folder of the path to the file `path`. */
static void makeParentFolders(const char *path)
{
	char *folder = dupString(path);
	char *p;

	for (p = folder ? folder + 1 : NULL; p && *p; p++)
	{
		if (*p == '/')
		{
			*p = '\0';
			if (mkdir(folder, 0755) != 0 && errno != EEXIST)
			{
				fprintf(stderr, "descrambler-jni: cannot create %s\n", folder);
			}
			*p = '/';
		}
	}
	free(folder);
}

/* Copies the entry src of the apk to the file dst. */
JNIEXPORT void JNICALL
Java_com_syberex_descrambler_descrambler_fileCopy(JNIEnv *env, jobject thiz, jstring src, jstring dst)
{
	const char *entry = (*env)->GetStringUTFChars(env, src, NULL);
	const char *target = (*env)->GetStringUTFChars(env, dst, NULL);
	zip_uint64_t size = 0;
	char *data = readApkEntry(entry, &size);
	FILE *out;

	if (data != NULL)
	{
		makeParentFolders(target);
		out = fopen(target, "wb");
		if (out == NULL || fwrite(data, 1, size, out) != size)
		{
			fprintf(stderr, "descrambler-jni: cannot write %s\n", target);
		}
		if (out != NULL)
		{
			fclose(out);
		}
		free(data);
	}
	(*env)->ReleaseStringUTFChars(env, src, entry);
	(*env)->ReleaseStringUTFChars(env, dst, target);
}
