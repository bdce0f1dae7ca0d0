package com.elnoro.mds.sampleapp.example_app_using_mds_api;

/**
 * This interface is provided to set the presenter on views in the Model-View-Presenter pattern
 */
public interface BaseView<T extends BasePresenter> {

    /**
     * Links this view to its presenter in the Model-View-Presenter pattern.
     */
    void setPresenter(T presenter);

}
