/*
 * Lists the event's sponsors through the generic list fragment, cached under the "desk" tag and
 * shown with thumbnails. Tapping an entry stores its JSON as the selected promotion in shared
 * preferences and opens the promotion profile screen.
 */
package no.dalbemex.vk2014.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.baseclasses.PublicPromotionProfileBase;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.GenericObj;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;

import org.json.JSONObject;

public class ServiceDesk extends GenericFragment implements OnTaskCompleted{


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the tag is already set while the base class's
        // onCreate runs.
        tagForCachedContent = "desk";
        super.onCreate(savedInstanceState);
        showThumb = true;
        // Built after super.onCreate, so it uses the slug and token the base class holds at that
        // point.
        contentUrl = SharedUtils.steadyBaseUrl + "conference/" + slug + "/sponsors" + "?access_token=" + token;

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Object item = headerAdapter.getItem(position);


        // The cast requires every item in headerAdapter to be a GenericObj.
        GenericObj gen = (GenericObj) item;

        JSONObject promotionclickedtosave = gen.theJsonContent;

        JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPromotion", "selectpro", promotionclickedtosave );


        Intent intent = new Intent(getActivity(),  PublicPromotionProfileBase.class);
        startActivity(intent);

    }


}
