package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.ILoader;
import org.rajawali3d.loader.ParsingException;

/**
 * Builds the label of one view model off the GL thread, through the renderer's model loading.
 * No file is read: the label is made from the model alone.
 */
public class LabelLoader extends ALoader {

    private final RJRenderer renderer;
    private final VEBaseMarkerViewModel model;
    private IAnimatedObject label;

    public LabelLoader(RJRenderer renderer, VEBaseMarkerViewModel model) {
        super(renderer, (String) null);
        this.renderer = renderer;
        this.model = model;
    }

    @Override
    public ILoader parse() throws ParsingException {
        try {
            label = new PerspectiveLabel(renderer, model);
        } catch (RuntimeException e) {
            throw new ParsingException(e);
        }
        return this;
    }

    public IAnimatedObject getLabel() {
        return label;
    }
}
