/*
 * Stand-in for the card's PKCS#11 driver (HiCOSPKCS11.dll, libHicos_p11v1_*.so): a PKCS#11
 * module that hands every call on to SoftHSM's module, except that C_GetSlotList reports only
 * the slots whose token is initialised, so that SoftHSM's spare empty slot is not seen: a reader
 * with one card in. Built by stubs/make-card.sh.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST functions;
static CK_FUNCTION_LIST_PTR softhsm;

static CK_RV card_slot_list(CK_BBOOL token_present, CK_SLOT_ID_PTR list, CK_ULONG_PTR count)
{
    CK_ULONG all_count = 0, found = 0, i;
    CK_SLOT_ID_PTR all;
    CK_TOKEN_INFO info;
    CK_RV rv = softhsm->C_GetSlotList(CK_TRUE, NULL, &all_count);
    (void) token_present;
    if (rv != CKR_OK)
        return rv;
    all = calloc(all_count + 1, sizeof(CK_SLOT_ID));
    if (all == NULL)
        return CKR_HOST_MEMORY;
    rv = softhsm->C_GetSlotList(CK_TRUE, all, &all_count);
    for (i = 0; rv == CKR_OK && i < all_count; i++) {
        if (softhsm->C_GetTokenInfo(all[i], &info) != CKR_OK || !(info.flags & CKF_TOKEN_INITIALIZED))
            continue;
        if (list != NULL && found < *count)
            list[found] = all[i];
        found++;
    }
    free(all);
    if (rv != CKR_OK)
        return rv;
    if (list != NULL && found > *count)
        rv = CKR_BUFFER_TOO_SMALL;
    *count = found;
    return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
    if (softhsm == NULL) {
        CK_C_GetFunctionList get;
        void *lib = dlopen(SOFTHSM_MODULE, RTLD_NOW);
        if (lib == NULL || (get = (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList")) == NULL)
            return CKR_GENERAL_ERROR;
        CK_RV rv = get(&softhsm);
        if (rv != CKR_OK)
            return rv;
        functions = *softhsm;
        functions.C_GetSlotList = card_slot_list;
    }
    *list = &functions;
    return CKR_OK;
}
