package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.syrelio.budka.taxitv.app.GeoScreenGlideModule;
import com.syrelio.budka.taxitv.app.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor generates: Glide looks it up
 * by this name, applies GeoScreenGlideModule's options and hands out the app's GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final GeoScreenGlideModule appGlideModule = new GeoScreenGlideModule();

  public GeneratedAppGlideModuleImpl(Context context) {
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @NonNull
  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return GlideRequests::new;
  }
}
