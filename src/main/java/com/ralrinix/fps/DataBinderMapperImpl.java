/*
 * Registers the data-binding mapping for this package. A static table gives each fragment layout a
 * small integer index, and collectDependencies hands the binding framework one more mapper, from
 * the base adapters library, so that lookups can also go to it.
 */
package com.ralrinix.fps;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Sized for exactly the sixteen entries added below, so the array never grows. Layouts are
     * numbered 1 to 16 in the alphabetical order of their resource names.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(16);

    static {
        layoutIds.put(R.layout.fragment_edda_detail, 1);
        layoutIds.put(R.layout.fragment_edda_input, 2);
        layoutIds.put(R.layout.fragment_emq_remark, 3);
        layoutIds.put(R.layout.fragment_launch, 4);
        layoutIds.put(R.layout.fragment_loading, 5);
        layoutIds.put(R.layout.fragment_login, 6);
        layoutIds.put(R.layout.fragment_pay, 7);
        layoutIds.put(R.layout.fragment_pay_invitation, 8);
        layoutIds.put(R.layout.fragment_pay_modify_mobile, 9);
        layoutIds.put(R.layout.fragment_pay_scan_qr, 10);
        layoutIds.put(R.layout.fragment_permission_denied, 11);
        layoutIds.put(R.layout.fragment_personal_qrcode, 12);
        layoutIds.put(R.layout.fragment_reg_language, 13);
        layoutIds.put(R.layout.fragment_reg_start, 14);
        layoutIds.put(R.layout.fragment_request_money_qrcode, 15);
        layoutIds.put(R.layout.fragment_tranbank_add, 16);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
