/* Stand-in for the MSA OAID SDK's native library msaoaidsec: OaidPlugin only loads it. */
int JNI_OnLoad(void *vm, void *reserved) { return 0x00010006; }
