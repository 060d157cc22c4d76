package ch.callavan.documentation

object CodeReviewAssistantLinks {

  /**
   * Every link here shares the code-review-assistant-for-bitbucket-data-center segment.
   */
  object dc {

    /** @return
      *   returns the link to the usage documentation page for the Code Review
      *   Assistant for Bitbucket (Data Center) app
      */
    def usage(): String =
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/usage"

    /** @return
      *   returns the link to the usage documentation page for AI Review
      *   Assistant for Code Review Assistant for Bitbucket (Data Center) app
      */
    def aira(): String =
      // All AI Review Assistant pages sit under this ai-review-assistant segment, and the setup
      // and usage links below extend it.
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/ai-review-assistant"

    /** @return
      *   returns the link to the deprecated analyzers documentation page for
      *   Code Review Assistant for Bitbucket (Data Center) app
      */
    def deprecatedAnalyzers(): String =
      // The deprecated slug is a fixed path written out here, not derived from any enum.
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/deprecated/bitbucket-7-only-analyzers"

    /** @return
      *   returns the link to the setup Other Providers documentation page for
      *   AI Review Assistant for Code Review Assistant for Bitbucket (Data
      *   Center) app
      */
    def airaOtherProviderSetup(): String =
      // Each provider setup page differs only in its last segment under ai-review-assistant/setup.
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/ai-review-assistant/setup/other-providers"

    /** @return
      *   returns the link to the setup ChatGPT documentation page for AI Review
      *   Assistant for Code Review Assistant for Bitbucket (Data Center) app
      */
    def airaChatGPTSetup(): String =
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/ai-review-assistant/setup/chatgpt"

    /** @return
      *   returns the link to the setup Claude AI documentation page for AI
      *   Review Assistant for Code Review Assistant for Bitbucket (Data Center)
      *   app
      */
    def airaClaudeAISetup(): String =
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/ai-review-assistant/setup/claude-ai"

    /** @return
      *   returns the link to the setup Ollama documentation page for AI Review
      *   Assistant for Code Review Assistant for Bitbucket (Data Center) app
      */
    def airaOllamaSetup(): String =
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/ai-review-assistant/setup/ollama"

    /** @return
      *   returns the link to the custom prompts page for AI Review Assistant
      *   for Code Review Assistant for Bitbucket (Data Center) app
      */
    def airaCustomPromptsUsage(): String =
      s"${Communardo.help.baseUrl}/${App.CodeReviewAssistant.value}-${Edition.DataCenter.value}/ai-review-assistant/usage/custom-prompts"

  }

}
