/*
 * Groups a list of films into sections by FilmCategory, leaving out recommended films; sections
 * follow the TreeMap's key order. setSections builds the map once, from the constructor, out of
 * the films list, so later changes to that list show only after setSections runs again.
 * getItemView reuses rows through a ViewHolder stored in the view's tag and shows an empty layout
 * for null or placeholder films. Section headers map each category to a string resource.
 */
package uk.co.elvilia.androidapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.custom.ImageViewWidget;
import uk.co.elvilia.androidapp.model.FilmListMyFilm;
import uk.co.elvilia.androidapp.util.fixedheader.SectionBaseAdapter;

public class SectionFilmAdapter extends SectionBaseAdapter {
    protected List<FilmListMyFilm> films;

    /**
     * A category appears here only once it holds at least one film, so no section is ever empty.
     */
    protected TreeMap<FilmListMyFilm.FilmCategory, List<FilmListMyFilm>> sections;

    public SectionFilmAdapter(List<FilmListMyFilm> pFilmData){
        films = pFilmData;

        setSections();
    }

    /**
     * Keeps input order within each category. Example: films A (bookedAndRated), B (recommended)
     * and C (bookedAndRated) give one section, bookedAndRated, holding [A, C].
     */
    protected void setSections(){
        sections = new TreeMap<FilmListMyFilm.FilmCategory, List<FilmListMyFilm>>();
        for(FilmListMyFilm film : films){
            Log.d("SectionFilmAdapter", "processing Film - "+ film.filmId);
            if(!film.category.equals(FilmListMyFilm.FilmCategory.recommended)){
                if(!sections.containsKey(film.category)){
                    List<FilmListMyFilm> filmList = new ArrayList<FilmListMyFilm>();
                    filmList.add(film);
                    Log.d("SectionFilmAdapter", "Adding Filmlist - " + film.filmId + " - for cat - " + film.category);
                    sections.put(film.category, filmList);
                } else {
                    Log.d("SectionFilmAdapter", "Adding Film - " + film.filmId + " - to cat - " + film.category);
                    sections.get(film.category).add(film);
                }
            }
        }
    }

    /**
     * Returns null only for a negative position; the section index goes straight to
     * getSectionKeyByIndex.
     */
    protected FilmListMyFilm getFilmBySectionAtPosition(int section, int position){

        FilmListMyFilm film = null;
        if(!(position < 0)){
            FilmListMyFilm.FilmCategory key = getSectionKeyByIndex(section);
            film = sections.get(key).get(position);
        }
        return film;
    }

    /**
     * A placeholder is a film that has a category but no filmId; null counts as not a placeholder.
     */
    protected Boolean isDummyFilm(FilmListMyFilm film){

        Boolean isDummy = false;
        if(film != null) {
            if(film.category != null && film.filmId == null) {
                isDummy = true;
            }
        }
        return isDummy;
    }


    @Override
    public Object getItem(int section, int position){
        return getFilmBySectionAtPosition(section, position);
    }

    /**
     * Returns 0 for a null entry or a placeholder, since neither has an id.
     */
    @Override
    public long getItemId(int section, int position) {
        FilmListMyFilm film = getFilmBySectionAtPosition(section, position);
        if(film == null || film.filmId == null) {
            return 0;
        }
        return film.filmId;
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int section) {
        FilmListMyFilm.FilmCategory key = getSectionKeyByIndex(section);
        return sections.get(key).size();
    }

    protected FilmListMyFilm.FilmCategory getSectionKeyByIndex(int index){
        // Key order is the TreeMap's ascending order, rebuilt as an array on each call, so section
        // indices follow category order and not input order.
        return (FilmListMyFilm.FilmCategory)sections.keySet().toArray()[index];
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        FilmListMyFilm theFilm = getFilmBySectionAtPosition(section, position);

        // A null film or a placeholder shows the empty layout. That view carries no holder
        // tag, so it is never reused as a normal row.
        if ((theFilm == null) || isDummyFilm(theFilm)) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_rewards_myfilms_empty_item, null);
        }
        else {

            // Only views that carry a ViewHolder tag are reused. Empty-item views have no tag, so
            // they fall through to a fresh inflate.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_rewards_myfilms_item, null);
                holder = new ViewHolder();
                holder.filmTitle = (TextView) convertView.findViewById(R.id.list_rewards_my_film_title);
                holder.filmCertificate = (ImageView) convertView.findViewById(R.id.list_rewards_my_film_cert);
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.list_rewards_my_film_rating);
                holder.filmPoster = (ImageViewWidget) convertView.findViewById(R.id.list_rewards_my_film_image);
                holder.filmDescription = (TextView) convertView.findViewById(R.id.list_rewards_my_film_description);
                holder.filmGenre = (TextView) convertView.findViewById(R.id.list_rewards_my_film_genre);

                convertView.setTag(holder);
            }

            holder.filmTitle.setText(theFilm.filmText);
            holder.filmDescription.setText(theFilm.genreText);
            Log.d("MyElviliaSectionAdapter", "Setting image " + theFilm.posterUrl);
            // filmId is non-null here because placeholders were handled above.
            holder.filmPoster.load(Integer.toString(theFilm.filmId), theFilm.posterUrl, ImageViewWidget.IMAGE_FORMAT_BANNER);

            holder.ratingBar.setStepSize(0.5f);
            // Half-star count to stars, for example 5 becomes 2.5, which matches the 0.5 step.
            float myEstRating = (float) theFilm.halfrating / 2.0f;
            holder.ratingBar.setRating(myEstRating);
            if (theFilm.cert != null && !theFilm.cert.isEmpty()) {
                int imageId = ELVILIAApplication.getInstance().certStringToImageResource(theFilm.cert);
                holder.filmCertificate.setImageResource(imageId);
                holder.filmCertificate.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE keeps the certificate's space so reused rows keep the same layout.
                holder.filmCertificate.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        LinearLayout layout = null;
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflator.inflate(R.layout.list_rewards_myfilms_section_header, null);
        } else {
            layout = (LinearLayout) convertView;
        }

        String header = this.getSectionHeaderTitle(section, parent.getContext());
        ((TextView) layout.findViewById(R.id.textItem)).setText(header);

        return layout;
    }

    /**
     * Covers the three categories that can appear; any other category yields an empty title.
     */
    protected String getSectionHeaderTitle(int section, Context context){

        String headerText = "";
        FilmListMyFilm.FilmCategory category = getSectionKeyByIndex(section);

        switch (category){
            case bookedAndNotRated:
                headerText = context.getString(R.string.rewards_myfilms_bookedAndNotRated);
                break;
            case bookedAndRated:
                headerText = context.getString(R.string.rewards_myfilms_bookedAndRated);
                break;
            case otherRatedFilms:
                headerText = context.getString(R.string.rewards_myfilms_allOtherFilmsRated);
                break;
        }
        return headerText;
    }

    private static class ViewHolder {
        ImageView filmCertificate;
        ImageViewWidget filmPoster;
        TextView filmTitle;
        TextView filmDescription;
        TextView filmGenre;
        RatingBar ratingBar;
    }
}
