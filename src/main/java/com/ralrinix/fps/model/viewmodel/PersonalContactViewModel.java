/*
 * Holds the state behind a contact picker: a paged list of contacts stored on the device and a
 * friend list fetched from the server, each with a searchable copy. initialize must run before any
 * other method, because it creates the repository, the lists and the LiveData; later calls return
 * early. Stored contacts enter through appendContacts into baseList and displayList, and server
 * friends enter through loadFriends into allFriends and filteredFriends. searchContacts narrows
 * both, and resetFilter restores them. Every server call first goes through the repository's token
 * check, and progress and errors are reported on statusLiveData.
 */
package com.ralrinix.fps.model.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinix.fps.R;
import com.ralrinix.fps.model.Friend;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.api.ContactRepository;
import com.ralrinix.fps.model.api.TokenRefresher;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.FpsUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class PersonalContactViewModel extends AndroidViewModel {
    private ContactRepository repository;
    private MutableLiveData<ApiResult> statusLiveData;
    /**
     * Holds only the most recent server call, since each request overwrites it, so onCleared can
     * cancel that one alone.
     */
    private Call<JsonObject> pendingCall;
    /**
     * displayList is the list shown to observers and is rebuilt by searches; baseList keeps the
     * header and every paged stored contact so resetFilter can restore displayList.
     */
    private ArrayList<Payee> displayList = null;
    private ArrayList<Payee> baseList = null;
    /**
     * filteredFriends holds the same objects as allFriends, the last fetched friend list;
     * removeContact relies on this to remove one entry from both lists.
     */
    private ArrayList<Payee> filteredFriends = null;
    private ArrayList<Payee> allFriends = null;
    private ArrayList<String> payTypeLabels=null;
    private MutableLiveData<ArrayList<Payee>> displayListLiveData=null;
    private MutableLiveData<ArrayList<Payee>> filteredLiveData=null;
    /**
     * When true, loadFriends passes the fetched list to saveLists before notifying observers; it
     * is set through setSaveOnChange.
     */
    private boolean shouldSave=false;
    public PersonalContactViewModel(Application application) {
        super(application);

    }
    /**
     * Deletes a friend on the server and removes it locally only on success. index points into
     * filteredFriends, and the removed object is then removed from allFriends by equality. With
     * filteredFriends [A, B, C] and index 1, B leaves both lists and [A, C] is posted. index is
     * read when the response arrives, so the filtered list must not change in the meantime or
     * another entry, or an out-of-range error, results.
     */
    public void removeContact(String proxyIdType, String proxyId, int index){
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                pendingCall = repository.deleteFriend( getApplication(), proxyIdType, proxyId, new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject data) {
                        allFriends.remove(filteredFriends.remove(index));
                        filteredLiveData.setValue(filteredFriends);
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                // A failed token refresh or missing network sends no request and posts only a
                // status.
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(apiResult);
            }

            @Override
            public void onNoNetwork() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(apiResult);
            }
        });
    }
    /**
     * Friends match when the query is a case-insensitive substring of the name or the display
     * number, so "ann" matches "Joanne", and an empty query keeps every friend. displayList is
     * then rebuilt from stored contacts matching the same query.
     */
    public void searchContacts(String query, boolean needPermission){
        filteredFriends.clear();
        for(int i=0;i<allFriends.size();i++){
            Payee payee=allFriends.get(i);
            if((payee.getName().toLowerCase().indexOf(query.toLowerCase())!=-1)||(payee.getDisplayNumber().toLowerCase().indexOf(query.toLowerCase())!=-1))
                filteredFriends.add(payee);
        }
        filteredLiveData.setValue(filteredFriends);
        // This drops the paged stored contacts from displayList; resetFilter copies them back from
        // baseList.
        displayList.clear();
        ArrayList<Payee> payeeList=new ArrayList<>();
        // With needPermission set, payeeList stays empty, so the else branch always runs.
        if(!needPermission)
            payeeList.addAll(repository.findStoredContacts( getApplication(), query,0));
        if(payeeList.size()>0) {
            // Header rows are Payee entries with highlighted = true and empty ids, told apart
            // only by number.
            Payee header = new Payee(Payee.ProxyType.PHONE, "", "", null);
            header.highlighted = true;
            header.number = AppConstants.contactSearchResultCode;
            displayList.add(header);
            displayList.addAll(payeeList);
        }else{
            Payee header = new Payee(Payee.ProxyType.PHONE, "", "", null);
            header.highlighted = true;
            header.number = AppConstants.contactNotFoundCode;
            displayList.add(header);
            displayList.addAll(payeeList);
            // no stored match: offer the query itself as a phone number or e-mail payee
            Payee payee=null;
            // A digits-only query becomes an UNKNOWN-type payee and a valid e-mail query becomes
            // an EMAIL payee; any other query leaves only the not-found header.
            if(TextUtils.isDigitsOnly(query)){
                payee=new Payee(Payee.ProxyType.UNKNOWN,query, query,null);
                displayList.add(payee);
            }else{
                if(FpsUtils.isValidEmail(query)) {
                    payee = new Payee(Payee.ProxyType.EMAIL, query, query,null);
                    displayList.add(payee);
                }
            }
        }
        displayListLiveData.setValue(displayList);
    }
    public void setSaveOnChange(boolean flag){
        shouldSave=flag;
    }
    public boolean hasContactsAt(int page){
        ArrayList<Payee> payeeList=new ArrayList<>();
        return payeeList.size()>0;
    }
    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels the last started server call, if any, when the model is destroyed.
        if(pendingCall!=null)
            pendingCall.cancel();
    }
    /**
     * Pages of stored contacts are appended to both displayList and baseList. The header is added
     * only when page is 0, so paging must start at 0. Returns false once a page comes back
     * empty.
     */
    public boolean appendContacts(int page){
        ArrayList<Payee> payeeList=repository.getStoredContacts( getApplication(),page);
        boolean hasMore=true;
        if(page==0){
            Payee header = new Payee(Payee.ProxyType.PHONE, "", "", null);
            header.highlighted = true;
            header.number = AppConstants.allContactsCode;
            displayList.add(header);
            baseList.add(header);
        }
        // Nothing is posted here; the lists change in place, so callers use refreshDisplay to
        // notify observers.
        displayList.addAll(payeeList);
        baseList.addAll(payeeList);
        // An empty page ends paging; a short but non-empty page still reports more.
        if(payeeList.size()<=0)
            hasMore=false;
        return hasMore;
    }
    public void initialize(){
        // displayList doubles as the initialized flag, so a second call keeps the existing lists,
        // LiveData and observers.
        if(displayList!=null)
            return;
        repository =new ContactRepository(getApplication());
        statusLiveData =new MutableLiveData<>();
        displayList=new ArrayList<>();
        baseList=new ArrayList<>();
        filteredFriends=new ArrayList<>();
        allFriends=new ArrayList<>();
        filteredLiveData=new MutableLiveData<>();
        displayListLiveData=new MutableLiveData<>();
        // The LiveData holds this same list object, so later in-place edits reach observers once
        // it is set again.
        displayListLiveData.setValue(displayList);
        payTypeLabels=new ArrayList<>();
        // Index 0 of the labels is pay_mobile and index 1 is pay_fpsid, in the order added.
        payTypeLabels.add(getApplication().getResources().getString(R.string.pay_mobile));
        payTypeLabels.add(getApplication().getResources().getString(R.string.pay_fpsid));

    }
    public MutableLiveData<ApiResult> getStatusLiveData(){
        return statusLiveData;
    }
    public MutableLiveData<ArrayList<Payee>> getDisplayListLiveData(){
        return displayListLiveData;
    }
    public MutableLiveData<ArrayList<Payee>> getFilteredLiveData(){
        return filteredLiveData;
    }
    public ArrayList<Payee> getDisplayList(){
        return displayList;
    }
    public ArrayList<Payee> getFilteredList(){
        return filteredFriends;
    }
    /**
     * Undoes searchContacts: displayList gets back baseList's header and paged contacts,
     * filteredFriends gets every friend, and both lists are posted.
     */
    public void resetFilter(){
        displayList.clear();
        displayList.addAll(baseList);
        displayListLiveData.setValue(displayList);
        filteredFriends.clear();
        filteredFriends.addAll(allFriends);
        filteredLiveData.setValue(filteredFriends);
    }
    /**
     * Re-posts displayList after in-place changes such as appendContacts, since those do not
     * notify observers.
     */
    public void refreshDisplay(){
        displayListLiveData.setValue(displayList);
    }
    public void loadFriends(){
        statusLiveData.setValue(new ApiResult(ApiResult.ResultStatus.START));
        repository.refreshIfNeeded(new TokenRefresher.RefreshCallback() {
            @Override
            public void onTokenValid() {
                pendingCall = repository.requestFriendList( getApplication(), new ApiResponseCallback(new APIUtils.ApiCallback<JsonObject>() {
                    @Override
                    public void onStateChanged(ApiResult apiResult) {
                        statusLiveData.setValue(apiResult);
                    }

                    @Override
                    public void onSuccess(ApiResult apiResult, JsonObject data) {
                        // A missing or null friendList leaves both lists unchanged, yet the status
                        // and filteredFriends are still posted.
                        if(data.has("friendList") && !data.get("friendList").isJsonNull()){
                            // The TypeToken keeps the List<Friend> element type so that Gson
                            // builds Friend objects and not generic maps.
                            Type friendList = new TypeToken<List<Friend>>(){}.getType();
                            Gson gson=new Gson();
                            List<Friend> proxyList=gson.fromJson(data.get("friendList"),friendList);
                            filteredFriends.clear();
                            allFriends.clear();
                            for(int i=0;i<proxyList.size();i++){
                                // Both lists hold the same entries, so a removed one leaves both.
                                filteredFriends.add(new Payee(proxyList.get(i)));
                                allFriends.add(filteredFriends.get(i));
                            }
                        }
                        // Saving runs before the status and the list are posted, and it uses the
                        // freshly filled allFriends.
                        if(shouldSave)
                            saveLists();
                        statusLiveData.setValue(apiResult);
                        filteredLiveData.setValue(filteredFriends);
                    }

                    @Override
                    public void onResponse(ApiResult apiResult, JsonObject data) {
                        statusLiveData.setValue(apiResult);
                    }
                }));
            }

            @Override
            public void onRefreshFailed() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.ACCESS_TOKEN_EXPIRE;
                statusLiveData.setValue(apiResult);
            }

            @Override
            public void onNoNetwork() {
                ApiResult apiResult = new ApiResult();
                apiResult.status = ApiResult.ResultStatus.NO_NETWORK;
                statusLiveData.setValue(apiResult);
            }
        });
    }
    public void saveLists(){
        // filteredFriends holds entries of allFriends, so storing allFriends covers both.
        repository.storeFriendList( getApplication(), allFriends);

    }
    public ArrayList<String> getPayTypeLabels(){
        return payTypeLabels;
    }
}
