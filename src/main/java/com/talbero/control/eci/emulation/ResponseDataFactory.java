/*
 * Maps a request object to response data for one scenario. If an optional matcher rejects the
 * request, apply returns null; otherwise it requires the texts and fixer to have been set and
 * returns a view reporting the bean name, the stored texts and fixups built for that request.
 */
package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.util.IMatcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.BeanNameAware;

public class ResponseDataFactory implements Function<Object, IResponseData>, BeanNameAware {
  public final void setTexts(@NotNull String... inResponseTexts) {
    // The array is copied so later changes to the caller's array do not alter the stored texts.
    _responseTexts = inResponseTexts.clone();
  }

  public final void setFixer(@NotNull ScriptedResponseFixer inResponseFixer) {
    _responseFixer = inResponseFixer;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setRelevancePredicate(@Nullable IMatcher inRelevancePredicate) {
    _relevancePredicate = inRelevancePredicate;
  }

  @Override
  public void setBeanName(String inName) {
    _scenarioName = inName;
  }

  @Override
  @Nullable
  public IResponseData apply(@Nullable final Object inRequestBean) {
    // With no predicate set, every request counts as relevant.
    if (_relevancePredicate != null && !_relevancePredicate.isMatch(inRequestBean)) {
      return null;
    }

    // Runs only after the relevance test, so an unconfigured factory still returns null for
    // rejected requests.
    Preconditions.checkNotNull(_responseTexts, COMPONENT_NOT_INITIALIZED);
    Preconditions.checkNotNull(_responseFixer, COMPONENT_NOT_INITIALIZED);

    // The view reads the fields when called, so setter calls made after apply change what it
    // reports.
    return new IResponseData() {
      @Override
      @Nullable
      public String getScenarioName() {
        return _scenarioName;
      }

      @Override
      @NotNull
      public String[] getResponseSourceText() {
        return _responseTexts;
      }

      @Override
      @Nullable
      public Function[] getResponseFixups() {
        // Each call asks the fixer for a new array of functions bound to the captured request.
        return _responseFixer.getResponseFixups(inRequestBean);
      }
    };
  }

  private static final String COMPONENT_NOT_INITIALIZED = "component not initialized";
  private IMatcher _relevancePredicate;
  private ScriptedResponseFixer _responseFixer;
  private String[] _responseTexts;
  private String _scenarioName;
}
