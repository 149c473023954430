/* PSUtils' native methods over the Win32 API. */
#include <windows.h>
#include <tlhelp32.h>
#include <shlwapi.h>
#include <stdio.h>
#include <jni.h>

#define P(method) Java_com_telledor_ts_io_PSUtils_##method
#define F(type, method, ...) JNIEXPORT type JNICALL P(method)(JNIEnv *env, jobject self, __VA_ARGS__)

typedef struct { DWORD pid; HWND hwnd; } Search;

static BOOL CALLBACK findMainWindow(HWND hwnd, LPARAM lParam) {
	Search *search = (Search *)lParam;
	DWORD pid;
	GetWindowThreadProcessId(hwnd, &pid);
	// Hidden windows count too, so that they can be shown again.
	if (pid != search->pid || GetWindow(hwnd, GW_OWNER))
		return TRUE;
	search->hwnd = hwnd;
	return FALSE;
}

static HWND mainWindow(DWORD processID) {
	Search search = { processID, NULL };
	EnumWindows(findMainWindow, (LPARAM)&search);
	return search.hwnd;
}

static wchar_t *wideCopy(JNIEnv *env, jstring str) {
	if (!str)
		return NULL;
	jsize len = (*env)->GetStringLength(env, str);
	wchar_t *copy = calloc(len + 1, sizeof *copy);
	(*env)->GetStringRegion(env, str, 0, len, (jchar *)copy);
	return copy;
}

F(jobjectArray, checkProcess, jstring processName, jboolean returnHWND, jboolean isDebug) {
	wchar_t *name = wideCopy(env, processName);
	DWORD *ids = NULL, count = 0;
	HANDLE snapshot = CreateToolhelp32Snapshot(TH32CS_SNAPPROCESS, 0);
	PROCESSENTRY32W entry = { sizeof entry };
	for (BOOL more = Process32FirstW(snapshot, &entry); more; more = Process32NextW(snapshot, &entry)) {
		if (isDebug)
			printf("%lu %ls\n", entry.th32ProcessID, entry.szExeFile);
		if (!lstrcmpiW(entry.szExeFile, name)) {
			ids = realloc(ids, ++count * sizeof *ids);
			ids[count - 1] = returnHWND ? HandleToULong(mainWindow(entry.th32ProcessID)) : entry.th32ProcessID;
		}
	}
	fflush(stdout);
	CloseHandle(snapshot);
	jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	while (count--) {
		char text[11];
		sprintf(text, "%lu", ids[count]);
		(*env)->SetObjectArrayElement(env, result, count, (*env)->NewStringUTF(env, text));
	}
	free(ids);
	free(name);
	return result;
}

F(jint, startProcess2, jstring commandLine, jstring currentDirectory, jboolean hidden, jboolean wait, jboolean runAs) {
	wchar_t *file = wideCopy(env, commandLine), *dir = wideCopy(env, currentDirectory);
	wchar_t *args = PathGetArgsW(file);
	PathRemoveArgsW(file);
	PathUnquoteSpacesW(file);
	SHELLEXECUTEINFOW info = { sizeof info, SEE_MASK_NOCLOSEPROCESS, NULL, runAs ? L"runas" : NULL, file, args, dir, hidden ? SW_HIDE : SW_SHOWNORMAL };
	DWORD result = -1;
	if (ShellExecuteExW(&info) && info.hProcess) {
		result = GetProcessId(info.hProcess);
		if (wait && WaitForSingleObject(info.hProcess, INFINITE) == WAIT_OBJECT_0)
			GetExitCodeProcess(info.hProcess, &result);
		CloseHandle(info.hProcess);
	}
	free(file);
	free(dir);
	return result;
}

F(jint, startProcess, jstring commandLine, jstring currentDirectory, jboolean wait, jboolean runAs) {
	return P(startProcess2)(env, self, commandLine, currentDirectory, JNI_FALSE, wait, runAs);
}

F(jboolean, postMsg, jboolean allWindows, jint threadID, jint msg, jint wParam, jlong lParam) {
	return (allWindows ? PostMessageW(HWND_BROADCAST, msg, wParam, lParam) : PostThreadMessageW(threadID, msg, wParam, lParam)) != 0;
}

F(jboolean, postMsgByPID, jint processID, jint msg, jint wParam, jlong lParam) {
	HWND hwnd = mainWindow(processID);
	return hwnd && PostMessageW(hwnd, msg, wParam, lParam);
}

static jboolean show(HWND hwnd, BOOL hide) {
	if (hwnd)
		ShowWindow(hwnd, hide ? SW_HIDE : SW_SHOW);
	return hwnd != NULL;
}

F(jboolean, swShowHideByPID, jboolean isHide, jint processID) {
	return show(mainWindow(processID), isHide);
}

F(jboolean, toggleWindowVisibilityByPID, jint processID) {
	HWND hwnd = mainWindow(processID);
	return show(hwnd, IsWindowVisible(hwnd));
}

F(jboolean, terminateApp, jint processID, jint maxWaitMS) {
	HANDLE process = OpenProcess(SYNCHRONIZE | PROCESS_TERMINATE, FALSE, processID);
	if (!process)
		return JNI_FALSE;
	P(postMsgByPID)(env, self, processID, WM_CLOSE, 0, 0);
	// TerminateProcess returns before the process has ended.
	jboolean ended = WaitForSingleObject(process, maxWaitMS) == WAIT_OBJECT_0
		|| (TerminateProcess(process, 1) && WaitForSingleObject(process, INFINITE) == WAIT_OBJECT_0);
	CloseHandle(process);
	return ended;
}

F(jint, getHwndByPID, jint processID) {
	return HandleToLong(mainWindow(processID));
}
