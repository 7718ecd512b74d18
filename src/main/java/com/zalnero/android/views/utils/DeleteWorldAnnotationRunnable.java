package com.zalnero.android.views.utils;

import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.worldannotation.WorldAnnotation;

/**
 * Deletes a worldannotation. The call to the content provider service is routed through the AEnsureWorldAnnotationContentProviderBackground aspect.
 */
class DeleteWorldAnnotationRunnable implements Runnable {

    /**
     * Captured when the runnable is built and deleted later, when the executor runs it.
     */
    private final WorldAnnotation worldAnnotation;

    DeleteWorldAnnotationRunnable(final WorldAnnotation worldAnnotation) {
        this.worldAnnotation = worldAnnotation;
    }

    @Override
    public void run() {
        WorldAnnotationContentProviderService.deleteWorldAnnotation(worldAnnotation);
    }
}
